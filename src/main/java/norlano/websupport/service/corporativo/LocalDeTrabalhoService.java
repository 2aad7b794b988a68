/*
 * Keeps an in-memory list of workplaces read from a REST service that returns XML, and answers
 * lookups from that list. Both public queries call doCarregar first. doCarregar reloads the list
 * when it is missing or its eight-hour expiry has passed, and it checks twice under the instance
 * lock so that concurrent callers cause a single reload. The static retornaLocaisTrabalho builds
 * the URL from configuration, parses the reply with XStream into ListarRetornoDTO and rejects
 * replies flagged as failed. If a reload fails while a non-empty list is cached, the old list is
 * still served and the error is logged with a tracking code.
 */
package norlano.websupport.service.corporativo;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.ExceptionHelper;
import norlano.websupport.service.BaseService;
import norlano.websupport.util.RestUtil;
import norlano.websupport.util.XStreamUtil;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LocalDeTrabalhoService extends BaseService {
	
	private static final Logger log = LoggerFactory.getLogger(LocalDeTrabalhoService.class);
	
	/**
	 * Both fields are volatile so that the unlocked check in doCarregar sees values written by the
	 * reloading thread; a null expiracaoCache means nothing has been loaded yet.
	 */
	private volatile Date expiracaoCache = null;
	private volatile List<LocalDeTrabalho> locaisTrabalho;
	
	public LocalDeTrabalho obterPorCodigo(String codigo) {
		doCarregar();
		// Returns the first code that matches ignoring case, in cached order, or null when none
		// matches; a null codigo throws NullPointerException inside the predicate.
		return FluentIterable.from(locaisTrabalho).filter(filtrarPorCodigo(codigo)).first().orNull();
	}
	
	public List<LocalDeTrabalho> pesquisarLocaisDeTrabalho() {
		doCarregar();
		// Hands out the cached list instance itself, so callers share it until the next reload
		// replaces the field.
		return locaisTrabalho;
	}
	
	private static Predicate<LocalDeTrabalho> filtrarPorCodigo(final String codigo) {
		return new Predicate<LocalDeTrabalho>(){
			@Override
			public boolean apply(LocalDeTrabalho localTrabalho) {
				return codigo.equalsIgnoreCase(localTrabalho.getCodigo());
			}
		};
	}

	private void doCarregar() throws RuntimeException {
		if ( expiracaoCache != null && new Date().before(expiracaoCache) && locaisTrabalho != null ) {
			return; // cache inicializado e válido
		}
		synchronized (this) {
			// Checked again inside the lock because another thread may have finished a reload
			// while this one waited.
			if ( expiracaoCache != null && new Date().before(expiracaoCache) && locaisTrabalho != null ) {
				return; // retorna à recuperação do cache
			}
			else { // problema no cache, tenta recuperar do webservice
				try {
					// The TreeSet drops entries that compare equal and keeps the rest in
					// LocalDeTrabalho's natural order, which the cached list inherits.
					Set<LocalDeTrabalho> locaisSet = new TreeSet<LocalDeTrabalho>();
					List<LocalTrabalhoDTO> localRetorno = retornaLocaisTrabalho();

					for (LocalTrabalhoDTO localTrabalhoDTO : localRetorno) { 
						LocalDeTrabalho lt = localTrabalhoDTO.converterParaLocalTrabalho();
						locaisSet.add(lt);
						log.debug(lt != null ? lt.toString() : "-----");
					}
					// The field is replaced only after every entry has been converted, so readers
					// never see a half-built list.
					locaisTrabalho = new ArrayList<LocalDeTrabalho>(locaisSet);
					
					// Atualiza o cache
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, 480); // 480 = 8 horas
					// Expiry moves forward only on success; after a failure it stays in the past,
					// so the next call tries the service again.
					expiracaoCache = cal.getTime();
				}
				catch ( Exception e ) {
					// An empty cached list counts as having no backup, so the failure is rethrown
					// rather than serving nothing.
					if ( locaisTrabalho == null || locaisTrabalho.isEmpty() ) {
						// é a primeira tentativa de recuperar o cache, não tem backup da informação, relança a exception
						throw new RuntimeException("Falha ao consultar Locais Trabalho", e);
					}
					// cache já inicializado, mas falhou na atualização. Ainda é possível usar o cache existente
					String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
					log.error("Falha ao atualizar cache de Locais Trabalho (rastreamento "+rastreamento+"). "
							+ "O Websupport retornará os dados existentes no cache.", e);
				}
			}
		}
		if ( locaisTrabalho == null ) {
			// Não deve chegar aqui, mas se isso acontecer, dá uma Exception "legal"
			throw new RuntimeException("Problema inesperado ao carregar cache de Locais Trabalho");
		}
	}
	
	private static String getContext() {
		Configuracao config = SpringContext.get(Configuracao.class);
		return config.get("app.restRhweb") + "/localTrabalho/pesquisar.xml";
	}

	public static List<LocalTrabalhoDTO> retornaLocaisTrabalho() {
		log.debug("Lendo webservice: "+getContext());
		RestUtil.RetornoXml xml = RestUtil.getXml(getContext());
		XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class, LocalTrabalhoDTO.class);
		ListarRetornoDTO retorno = (ListarRetornoDTO) xstream.fromXML(xml.getXmlString());
		// Only an explicit false fails; a reply without a sucesso value leaves it null and its
		// conteudo is returned.
		if (Boolean.FALSE.equals(retorno.getSucesso())) {
			throw new RuntimeException("O serviço de Locais Trabalho respondeu com falha");
		}
		return retorno.getConteudo();
	}
	
	/**
	 * Maps the <retorno> root. conteudo is returned unless sucesso is false.
	 */
	@XStreamAlias("retorno")
	private static class ListarRetornoDTO {
		private Boolean sucesso;
		private List<LocalTrabalhoDTO> conteudo;
		public Boolean getSucesso() {
			return sucesso;
		}
		public List<LocalTrabalhoDTO> getConteudo() {
			return conteudo;
		}
		public void setSucesso(Boolean sucesso) {
			this.sucesso = sucesso;
		}
		public void setConteudo(List<LocalTrabalhoDTO> conteudo) {
			this.conteudo = conteudo;
		}
	}
}
