/*
 * Caches the organizational units returned by a corporate REST service and answers searches over
 * them by code, sigla, description, status and hierarchy level. Every query that reads the list
 * calls doCarregar first. doCarregar reloads after eight hours, using a double-checked lock, and
 * keeps serving the old list if a reload fails. A unit's level is read from the trailing zeros of
 * its numeric code: diretoria, superintendência, gerência and coordenadoria, each level excluding
 * the ones above it. Child units are found by the leading digits of the parent's code, and
 * retornarCargo maps a code's level to a job title.
 */
package norlano.websupport.service.corporativo;

import static com.google.common.base.Predicates.and;
import static java.lang.Boolean.TRUE;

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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UnidadeOrganizacionalService extends BaseService {
	
	// Padroniza o cache para expirar a cada 8 horas
	private static final int MINUTOS = 8 * 60;
	
	/**
	 * Volatile so that the unlocked check in doCarregar sees the list and expiry written by the
	 * reloading thread.
	 */
	private volatile Date expiracaoCache = null;
	
	private volatile List<UnidadeOrganizacional> unidadesOrganizacionais;

	/**
	 * Overwritten with the latest result each time pesquisarDiretorias or
	 * pesquisarSuperintendencias runs.
	 */
	private List<UnidadeOrganizacional> diretorias;

	private List<UnidadeOrganizacional> superintendencias;

	public UnidadeOrganizacional obterPorCodigo(BigDecimal codigo) {
		// The BigDecimal is matched through its toString text, so 123.0 becomes "123.0" and does
		// not match the code "123"; the status defaults to active.
		return obterPorCodigo(codigo.toString(), TRUE);
	}

	public UnidadeOrganizacional obterPorCodigo(BigDecimal codigo, Boolean status) {
		return obterPorCodigo(codigo.toString(), status);
	}


	public UnidadeOrganizacional obterPorCodigo(String codigo) {
		return obterPorCodigo(codigo, TRUE);
	}
	
	/**
	 * Code matching is exact and case-sensitive, and a null status throws NullPointerException
	 * inside filtrarPorStatus.
	 */
	public UnidadeOrganizacional obterPorCodigo(String codigo, Boolean status) {
		doCarregar();
		List<UnidadeOrganizacional> unidadeOrganizacionalFiltrado = FluentIterable.from(unidadesOrganizacionais)
				.filter(and(filtrarPorCodigoUnidadeOrganizacional(codigo), filtrarPorStatus(status))).toList();
		
		return !unidadeOrganizacionalFiltrado.isEmpty() ? unidadeOrganizacionalFiltrado.get(0) : null;
	}
	
	
	public UnidadeOrganizacional obterPorSigla(String sigla, Boolean status) {
		doCarregar();
		// Sigla matching ignores case, and the first match in service order wins.
		return FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarPorSigla(sigla), filtrarPorStatus(status))).first().orNull();
	}
	
	
	public UnidadeOrganizacional obterPorDescricao(String descricao, Boolean status) {
		doCarregar();
		return FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarPorDescricao(descricao), filtrarPorStatus(status))).first().orNull();
	}
	
	/**
	 * Retorna todas as unidades organzacionais
	 */
	public List<UnidadeOrganizacional> pesquisarUnidadesOrganizacionais() {
		doCarregar();
		return unidadesOrganizacionais;
	}

	/**
	 * Guava's toList returns an immutable snapshot, so a later reload of the cache does not change
	 * a list already handed out.
	 */
	public List<UnidadeOrganizacional> pesquisarUnidadeOrganizacionaisAtivos() {
		doCarregar();
		return FluentIterable.from(unidadesOrganizacionais).filter(filtrarPorStatus(TRUE)).toList();
	}
	
	public List<UnidadeOrganizacional> pesquisarUnidadeOrganizacionaisPorStatus(Boolean status) {
		doCarregar();
		return FluentIterable.from(unidadesOrganizacionais).filter(filtrarPorStatus(status)).toList();
	}
	
	/**
	 * Retorna as superintendências ativas
	 */
	public List<UnidadeOrganizacional> pesquisarSuperintendencias() {
		doCarregar();
		// Refreshes the stored diretorias before the superintendências are filtered.
		pesquisarDiretorias();
		
		return superintendencias = FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarSuperintendencias, filtrarPorStatus(TRUE))).toList();
	}
	
	/**
	 * Retorna as diretorias ativas
	 */
	public List<UnidadeOrganizacional> pesquisarDiretorias() {
		doCarregar();
		return diretorias = FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarDiretorias, filtrarPorStatus(TRUE))).toList();
	}
	
	/**
	 * Retorna as coordenadorias de uma gerência, filtrada pela sigla, ativas
	 */
	public List<UnidadeOrganizacional> pesquisarCoordenadoriasPorSiglaGerencia(final String sigla) {
		doCarregar();
		// A sigla that belongs to no active unit gives an empty list.
		UnidadeOrganizacional uo = obterPorSigla(sigla,TRUE);
		if (uo == null) {
			return new ArrayList<UnidadeOrganizacional>();
		}
		// A sigla that names an active unit of another level is an error, not an empty result.
		if (!isGerencia(uo.getCodigo())) {
			throw new IllegalArgumentException(String.format("O código %s não é de uma gerência", uo.getCodigo()));
		}
		
		// Example: the gerência 12345600000 gives the prefix 123456, so the active coordenadoria
		// 12345678000 is included.
		return FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarCoordenadoriasPorCodigoGerencia(uo.getCodigo()), filtrarPorStatus(TRUE))).toList();
	}
	
	public List<UnidadeOrganizacional> pesquisarGerenciasPorSiglaSuperintendencia(final String sigla) {
		doCarregar();
		UnidadeOrganizacional uo = obterPorSigla(sigla, TRUE);
		if (uo == null) {
			return new ArrayList<UnidadeOrganizacional>();
		}
		return pesquisarGerenciasPorSuperintendencia(uo.getCodigo());
	}
	
	public List<UnidadeOrganizacional> pesquisarGerenciasPorSuperintendencia(final String codigo) {
		// The level check needs no cache, so it runs before loading; a non-numeric code throws
		// NumberFormatException from Long.valueOf.
		if (!isSuperintendencia(codigo)) {
			throw new IllegalArgumentException(String.format("O código %s não é de uma superintendência", codigo));
		}
		doCarregar();
		UnidadeOrganizacional superintendencia = obterPorCodigo(codigo);
		// An existing but inactive superintendência also ends here, because obterPorCodigo
		// searches only active units.
		if (superintendencia == null) {
			return new ArrayList<UnidadeOrganizacional>();
		}
		return FluentIterable.from(unidadesOrganizacionais).filter(and(filtrarGerenciasPorCodigoSuperintendencia(superintendencia.getCodigo()), filtrarPorStatus(TRUE))).toList();
	}
	
	private static Predicate<UnidadeOrganizacional> filtrarPorCodigoUnidadeOrganizacional(final String codigo) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				return codigo.equals(unidadeOrganizacional.getCodigo());
			}
		};
	}
	
	private static Predicate<UnidadeOrganizacional> filtrarPorStatus(final Boolean status) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				return status.equals(unidadeOrganizacional.getAtivo());
			}
		};
	}
	
	private static Predicate<UnidadeOrganizacional> filtrarCoordenadoriasPorCodigoGerencia(final String codigo) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				// Dropping the last five digits leaves the gerência's prefix; a unit passes when
				// its code begins with that prefix and it classifies as a coordenadoria.
				Long codigoInical = Long.valueOf(codigo) / 100000;
				return unidadeOrganizacional.getCodigo().startsWith(codigoInical.toString()) && isCoordenadoria(unidadeOrganizacional.getCodigo());
			}
		};
	}	
	
	private static Predicate<UnidadeOrganizacional> filtrarGerenciasPorCodigoSuperintendencia(final String codigo) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				// Example: the superintendência 12300000000 divided by 10^7 gives 1230, so the
				// gerência 12304500000 matches while 12404500000 does not.
				Long codigoInical = Long.valueOf(codigo) / 10000000;
				return unidadeOrganizacional.getCodigo().startsWith(codigoInical.toString()) && isGerencia(unidadeOrganizacional.getCodigo());
			}
		};
	}	
	
	private static Predicate<UnidadeOrganizacional> filtrarPorDescricao(final String descricao) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				return descricao.equalsIgnoreCase(unidadeOrganizacional.getDescricao());
			}
		};
	}
	
	/**
	 * Only 11-digit codes are considered, so codes of any other length are left out even if their
	 * level checks pass.
	 */
	private static Predicate<UnidadeOrganizacional> filtrarSuperintendencias = new Predicate<UnidadeOrganizacional>(){
		@Override
		public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
			return unidadeOrganizacional.getCodigo().length() == 11 && isSuperintendencia(unidadeOrganizacional.getCodigo());
		}
	};
	
	private static Predicate<UnidadeOrganizacional> filtrarDiretorias = new Predicate<UnidadeOrganizacional>(){
		@Override
		public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
			return unidadeOrganizacional.getCodigo().length() == 11 && isDiretoria(unidadeOrganizacional.getCodigo());
		}
	};
	
	/**
	 * Titles that retornarCargo returns according to the level of a unit code.
	 */
	private static final String PRESIDENTE = "Presidente";
	
	private static final String DIRETORIA = "Diretor";
	
	private static final String SUPERINTENDENTE = "Superintendente";
	
	private static final String ASSESSORIA = "Assessor";
	
	private static final String GERENCIA = "Gerente";
	
	private static final String COORDENADORIA = "Coordenador";	
	
	private static Predicate<UnidadeOrganizacional> filtrarPorSigla(final String sigla) {
		return new Predicate<UnidadeOrganizacional>(){
			@Override
			public boolean apply(UnidadeOrganizacional unidadeOrganizacional) {
				return sigla.equalsIgnoreCase(unidadeOrganizacional.getSigla());
			}
		};
		
	}
	
	/**
	 * Example: 12345678000 ends in three zeros, and 12345678000 modulo 100000 is 78000, so it is
	 * not a gerência and counts as a coordenadoria.
	 */
	public static Boolean isCoordenadoria(String codigoUO) {
		Long codigo = Long.valueOf(codigoUO);
		Boolean isCoordenadoria = (codigo % 1000 == 0);
		
		return (isCoordenadoria && (!isGerencia(codigoUO) && !isSuperintendencia(codigoUO) && !isDiretoria(codigoUO)));
	}
	
	/**
	 * Example: 12345600000 is divisible by 10^5, but modulo 10^7 it leaves 5600000, so it is a
	 * gerência and not a superintendência.
	 */
	public static Boolean isGerencia(String codigoUO) {
		Long codigo = Long.valueOf(codigoUO);
		Boolean isGerencia = (codigo % 100000 == 0);
		return isGerencia && (!isSuperintendencia(codigoUO) && !isDiretoria(codigoUO));
	}
	
	/**
	 * Example: 12300000000 is divisible by 10^7, and modulo 10^10 it leaves 2300000000, so it is a
	 * superintendência and not a diretoria.
	 */
	public static Boolean isSuperintendencia(String codigoUO) {
		Long codigo = Long.valueOf(codigoUO);
		Boolean isSuperindencia = (codigo % 10000000 == 0);
		return isSuperindencia && (!isDiretoria(codigoUO));
	}
	
	public static Boolean isDiretoria(String codigoUO) {
		Long codigo = Long.valueOf(codigoUO);
		// Requires ten trailing zeros, so 10000000000 and 20000000000 both qualify.
		return  codigo % 10000000000L == 0;
	}	
	
	private void doCarregar() throws RuntimeException {
		if ( expiracaoCache != null && new Date().before(expiracaoCache) && unidadesOrganizacionais != null ) {
			return; // cache inicializado e válido
		}
		synchronized (this) {
			// Rechecked under the lock so that threads which waited reuse the reload just done
			// instead of repeating it.
			if ( expiracaoCache != null && new Date().before(expiracaoCache) && unidadesOrganizacionais != null ) {
				return; // retorna à recuperação do cache
			}
			else { // problema no cache, tenta recuperar do webservice
				try {
					// Unlike the workplace cache, entries keep service order and are not
					// deduplicated.
					List<UnidadeOrganizacional> unidadesOrganizacionaisTemp = new ArrayList<UnidadeOrganizacional>();
					List<UnidadeOrganizacionalDTO> uosRetorno = retornaUnidadesOrganizacionais();
					
					for (UnidadeOrganizacionalDTO unidadeOrganizacionalDTO : uosRetorno) {
						UnidadeOrganizacional uo = unidadeOrganizacionalDTO.converterParaUOCorporativo();
						unidadesOrganizacionaisTemp.add(uo);
						log.debug(uo != null ? uo.toString() : "-----");
					}

					// Assigned only after every DTO has been converted, so a failure partway
					// through the loop leaves the previous list in place.
					unidadesOrganizacionais = unidadesOrganizacionaisTemp;
					
					// Atualiza o cache
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MINUTE, MINUTOS); // 480 = 8 horas
					expiracaoCache = cal.getTime();
				}
				catch ( Exception e ) {
					// An empty cached list counts as having no backup, so the error is rethrown.
					if ( unidadesOrganizacionais == null || unidadesOrganizacionais.isEmpty() ) {
						// é a primeira tentativa de recuperar o cache, não tem backup da informação, relança a exception
						throw new RuntimeException("Falha ao consultar Unidades Organizacionais", e);
					}
					// cache já inicializado, mas falhou na atualização. Ainda é possível usar o cache existente
					String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
					log.error("Falha ao atualizar cache de Unidades Organizacionais (rastreamento "+rastreamento+"). "
							+ "O Websupport retornará os dados existentes no cache.", e);
				}
			}
		}
		if ( unidadesOrganizacionais == null ) {
			// Não deve chegar aqui, mas se isso acontecer, dá uma Exception "legal"
			throw new RuntimeException("Problema inesperado ao carregar cache de Unidades Organizacionais");
		}
	}
	
	/**
	 * Faz o de de-para do código da unidade organizacional para o cargo do executivo
	 */
	public static String retornarCargo(String codigoUO) {
		// Codes beginning with "1" get their own titles: 10000000000 yields Presidente and
		// 12300000000 yields Assessor, while 20000000000 yields Diretor. A code that matches no
		// level, such as 12345678900, yields "CARGO INVÁLIDO".
		Boolean isPresidencia = codigoUO.startsWith("1");
		if (isDiretoria(codigoUO)){
			return isPresidencia ? PRESIDENTE: DIRETORIA;
		} else if (isSuperintendencia(codigoUO)){
			return isPresidencia ? ASSESSORIA : SUPERINTENDENTE;
		} else if (isGerencia(codigoUO)){
			return GERENCIA;
		} else if(isCoordenadoria(codigoUO)){
			return COORDENADORIA;
		} 
		return "CARGO INVÁLIDO";
	}

	private String getContext() {
		Configuracao config = SpringContext.get(Configuracao.class);
		return config.get("app.restCorporativo") + "/orgaos/retornaOrgao/";
	}
	
	public List<UnidadeOrganizacionalDTO> retornaUnidadesOrganizacionais() {
		log.debug("Lendo webservice: "+getContext());
		RestUtil.RetornoXml xml = RestUtil.getXml(getContext());
		XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class, UnidadeOrganizacionalDTO.class);
		// envolve a lista de órgãos num elemento raiz <retorno>
		String retornoXml = xml.getXmlString().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>");
		// The opening tag is inserted only if the reply contains exactly this UTF-8 declaration
		// text, but the closing tag is appended in every case.
		ListarRetornoDTO retorno = (ListarRetornoDTO) xstream.fromXML(retornoXml+"</retorno>");
		// Unlike retornaLocaisTrabalho, no success flag is checked here; the parsed list is
		// returned as it is.
		return retorno.getOrgaos();
	}

	@XStreamAlias("retorno")
	private class ListarRetornoDTO {
		private List<UnidadeOrganizacionalDTO> orgaos;

		public List<UnidadeOrganizacionalDTO> getOrgaos() {
			return orgaos;
		}

		public void setOrgaos(List<UnidadeOrganizacionalDTO> orgaos) {
			this.orgaos = orgaos;
		}	
	}

}
