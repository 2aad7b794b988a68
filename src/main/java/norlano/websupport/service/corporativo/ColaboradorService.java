package norlano.websupport.service.corporativo;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;
import norlano.websupport.service.BaseService;
import norlano.websupport.util.RestUtil;
import norlano.websupport.util.XStreamUtil;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds one in-memory copy of every colaborador from the corporate service, and all searches
 * filter that list. Being a Spring singleton, its cache fields are shared by all requests.
 */
@Service
public class ColaboradorService extends BaseService {
	private static final Logger log = LoggerFactory.getLogger(ColaboradorService.class);

	/**
	 * Null until the first successful load, and advanced only after a full load succeeds.
	 */
	private volatile Date expiracaoCache = null;
	/**
	 * Replaced as a whole on each reload, never modified in place.
	 */
	private volatile List<Colaborador> colaboradores;

	@Inject
	private UnidadeOrganizacionalService unidadeOrganizacionalService;

	@Inject
	private LocalDeTrabalhoService localDeTrabalhoService;

	/**
	 * Obtém o colaborador ativo com a matrícula informada.
	 *
	 * @param matricula Identificador pesquisado
	 * @return Colaborador
	 */
	public Colaborador obterPorMatricula(final Integer matricula) {
		return obterPorMatricula(matricula, Boolean.TRUE);
	}

	/**
	 * Obtém o primeiro colaborador com a matrícula e a situação informadas.
	 *
	 * @param matricula Identificador pesquisado
	 * @param status Situacao
	 * @return Colaborador
	 */
	public Colaborador obterPorMatricula(final Integer matricula, final Boolean status) {
		// Arguments are checked before doCarregar, so invalid input never triggers a remote load.
		if (matricula == null || matricula <= 0)
			throw new BusinessException("Matrícula não informada na pesquisa de colaboradores");
		if (status == null)
			throw new BusinessException("Status não informado na pesquisa de colaboradores");
		doCarregar();
		List<Colaborador> usuarioFiltrado = FluentIterable.from(colaboradores).filter(Predicates.and(filtrarPorMatricula(matricula),
				filtrarPorStatus(status))).toList();
		// First match in the order the corporate service returned, or null when none.
		return !usuarioFiltrado.isEmpty() ? usuarioFiltrado.get(0) : null;
	}

	/**
	 * Obtém o colaborador ativo com o CPF informado.
	 *
	 * @param cpf CPF pesquisado, com ou sem formatação
	 * @return Colaborador
	 */
	public Colaborador obterPorCPF(final String cpf) {
		if (Strings.isNullOrEmpty(cpf))
			throw new BusinessException("CPF não informado na pesquisa de colaboradores");
		return obterPorCPF(cpf, Boolean.TRUE);
	}

	/**
	 * Obtém o primeiro colaborador com o CPF e a situação informados.
	 *
	 * @param cpf CPF pesquisado, com ou sem formatação
	 * @param status Situacao
	 * @return Colaborador
	 */
	public Colaborador obterPorCPF(final String cpf, final Boolean status) {
		if (Strings.isNullOrEmpty(cpf))
			throw new BusinessException("CPF não informado na pesquisa de colaboradores");
		if (status == null)
			throw new BusinessException("Status não informado na pesquisa de colaboradores");
		// Removes only ".", "-" and "/", so "123.456.789-09" becomes "12345678909". The stored CPF
		// is compared exactly, so spaces or other separators still prevent a match.
		final String cpfSemFormatacao = cpf.replaceAll("\\.", "").replaceAll("-", "").replaceAll("/", "");
		doCarregar();
		final List<Colaborador> usuarioFiltrado = FluentIterable.from(colaboradores).filter(
				Predicates.and(filtrarPorCPF(cpfSemFormatacao), filtrarPorStatus(status)))
				.toList();
		return !usuarioFiltrado.isEmpty() ? usuarioFiltrado.get(0) : null;
	}

	/**
	 * Pesquisa os colaboradores cujo nome contém o texto informado, na situação informada.
	 *
	 * @param nome Nome parcial pesquisado
	 * @param status Status
	 * @return List<Colaborador>
	 */
	public List<Colaborador> pesquisarPorNome(final String nome, final Boolean status) {
		if (Strings.isNullOrEmpty(nome))
			throw new BusinessException("Nome não informado na pesquisa de colaboradores");
		if (status == null)
			throw new BusinessException("Status não informado na pesquisa de colaboradores");
		doCarregar();
		// Case-insensitive substring match, lowercasing with the default locale.
		return FluentIterable.from(colaboradores).filter(Predicates.and(filtrarPorNome(nome), filtrarPorStatus(status))).toList();
	}

	/**
	 * Obtém o primeiro colaborador com a matrícula informada cujo nome contém o texto informado.
	 *
	 * @param matricula Matrícula pesquisada
	 * @param nome Nome parcial pesquisado
	 * @param status Status
	 * @return Colaborador
	 */
	@SuppressWarnings("unchecked")
	public Colaborador obterPorMatriculaENome(final Integer matricula, final String nome, final Boolean status) {
		if (matricula == null || matricula <= 0)
			throw new BusinessException("Matrícula não informada na pesquisa de colaboradores");
		if (Strings.isNullOrEmpty(nome))
			throw new BusinessException("Nome não informado na pesquisa de colaboradores");
		if (status == null)
			throw new BusinessException("Status não informado na pesquisa de colaboradores");
		doCarregar();
		List<Colaborador> usuarioFiltrado = FluentIterable.from(colaboradores).filter(Predicates.and(filtrarPorMatricula(matricula),
				filtrarPorNome(nome), filtrarPorStatus(status))).toList();
		return !usuarioFiltrado.isEmpty() ? usuarioFiltrado.get(0) : null;
	}

	/**
	 * Realiza a pesquisa de todos os colaboradores existentes no banco corporativo.
	 *
	 * @return List<Colaborador>
	 */
	public List<Colaborador> pesquisarColaboradores() {
		doCarregar();
		// Returns the cached list itself, which every caller shares. It must not be modified.
		return colaboradores;
	}

	/**
	 * Realiza a pesquisa de todos os colaboradores ativos existentes no banco corporativo.
	 *
	 * @return List<Colaborador>
	 */
	public List<Colaborador> pesquisarColaboradoresAtivos() {
		doCarregar();
		return FluentIterable.from(colaboradores).filter(filtrarPorStatus(Boolean.TRUE)).toList();
	}

	/**
	 * Pesquisa os colaboradores por seu orgão corporativo.
	 *
	 * @param codigo Codigo do órgão corporativo
	 * @param status Status
	 * @return List<Colaborador>
	 */
	@Deprecated
	public List<Colaborador> pesquisarPorOrgao(final String codigo, final Boolean status) {
		return pesquisarPorCodigoDaUnidadeOrganizacional(codigo, status);
	}

	/**
	 * Pesquisa os colaboradores por seu orgão corporativo.
	 *
	 * @param codigo Codigo do órgão corporativo
	 * @param status Status
	 * @return List<Colaborador>
	 */
	public List<Colaborador> pesquisarPorCodigoDaUnidadeOrganizacional(final String codigo, final Boolean status) {
		doCarregar();
		// Both arguments must be non-null, because the predicates call equals on them.
		return FluentIterable.from(colaboradores).filter(Predicates.and(filtrarPorOrgao(codigo), filtrarPorStatus(status))).toList();
	}

	/**
	 * Obtém usuário do ordenador de despesas vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigo Código da unidade
	 * @return Colaborador
	 */
	@Deprecated
	public Colaborador obterOrdenadorDespesa(final BigDecimal codigo) {
		return obterOrdenadorDespesa(codigo.toString());
	}

	/**
	 * Obtém usuário do ordenador de despesas vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigoUnidade Código da unidade
	 * @return Colaborador
	 */
	public Colaborador obterOrdenadorDespesa(final String codigoUnidade) {
		// Keeps the leading digits of the unit code and pads back to 11 digits. For "12345678901",
		// a coordenadoria keeps 6 digits ("12345600000") and other units keep 4 ("12340000000").
		final Boolean isCoordenadoria = UnidadeOrganizacionalService.isCoordenadoria(codigoUnidade);
		final Integer divisor = isCoordenadoria.booleanValue() ? 100000 : 10000000;
		final BigDecimal codigo = new BigDecimal(codigoUnidade);
		// The divisor must stay a power of ten, because BigDecimal.divide without a MathContext
		// throws ArithmeticException on a non-terminating quotient. intValue drops the fraction. A
		// leading zero in the code is lost here, so the kept prefix shifts left when padded.
		final Integer area = codigo.divide(new BigDecimal(divisor)).intValue();
		final UnidadeOrganizacional orgao = unidadeOrganizacionalService.obterPorCodigo(StringUtils.rightPad(area.toString(), 11, "0"));
		if (orgao == null) {
			throw new BusinessException("A área não foi encontrada.");
		}
		// Only an active responsible is returned. A null or non-positive matriculaResponsavel
		// raises the matrícula BusinessException from obterPorMatricula.
		final Colaborador usuario = obterPorMatricula(orgao.getMatriculaResponsavel());
		if (usuario == null) {
			throw new BusinessException("O responsável pela área não foi encontrado");
		}
		return usuario;
	}

	/**
	 * Obtém usuário do presidente diretor vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigo Código da unidade
	 * @return Colaborador
	 */
	@Deprecated
	public Colaborador obterPresidenteDiretor(final BigDecimal codigo) {
		return obterPresidenteDiretor(codigo.toString());
	}

	/**
	 * Obtém usuário do presidente diretor vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigoUnidade Código da unidade
	 * @return Colaborador
	 */
	public Colaborador obterPresidenteDiretor(final String codigoUnidade) {
		final BigDecimal codigo = new BigDecimal(codigoUnidade);
		// Keeps the first digit of an 11-digit code, so "12345678901" gives 1 and the unit
		// "10000000000".
		final Integer area = codigo.divide(new BigDecimal(10000000000L)).intValue();
		final UnidadeOrganizacional orgao = unidadeOrganizacionalService.obterPorCodigo(StringUtils.rightPad(area.toString(), 11, "0"));
		if (orgao == null) {
			throw new BusinessException("A área não foi encontrada.");
		}
		final Colaborador usuario = obterPorMatricula(orgao.getMatriculaResponsavel());
		if (usuario == null) {
			throw new BusinessException("O responsável pela área não foi encontrado");
		}
		return usuario;
	}

	/**
	 * Obtém usuário do assessor do superintendente vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigo Código da unidade
	 * @return Colaborador
	 */
	@Deprecated
	public Colaborador obterAssessorSuperintendente(final BigDecimal codigo) {
		return obterAssessorSuperintendente(codigo.toString());
	}

	/**
	 * Obtém usuário do assessor do superintendente vigente para a unidade correspondente a aquele informado.
	 *
	 * @param codigoUnidade Código da unidade
	 * @return Colaborador
	 */
	public Colaborador obterAssessorSuperintendente(final String codigoUnidade) {
		final BigDecimal codigo = new BigDecimal(codigoUnidade);
		// Keeps the first three digits, so "12345678901" gives 123 and the unit "12300000000".
		final Integer area = codigo.divide(new BigDecimal(100000000)).intValue();
		final UnidadeOrganizacional orgao = unidadeOrganizacionalService.obterPorCodigo(StringUtils.rightPad(area.toString(), 11, "0"));
		if (orgao == null) {
			throw new BusinessException("A área não foi encontrada.");
		}
		final Colaborador usuario = obterPorMatricula(orgao.getMatriculaResponsavel());
		if (usuario == null) {
			throw new BusinessException("O responsável pela área não foi encontrado");
		}
		return usuario;
	}

	private static Predicate<Colaborador> filtrarPorMatricula(final Integer matricula) {
		return new Predicate<Colaborador>() {
			@Override
			public boolean apply(final Colaborador usuario) {
				return matricula.equals(usuario.getMatricula());
			}
		};
	}

	private static Predicate<Colaborador> filtrarPorCPF(final String cpf) {
		return new Predicate<Colaborador>() {
			@Override
			public boolean apply(final Colaborador usuario) {
				return cpf.equals(usuario.getCpf());
			}
		};
	}

	private static Predicate<Colaborador> filtrarPorStatus(final Boolean status) {
		return new Predicate<Colaborador>() {
			@Override
			public boolean apply(final Colaborador usuario) {
				return status.equals(usuario.getAtivo());
			}
		};
	}

	private static Predicate<Colaborador> filtrarPorNome(final String nome) {
		return new Predicate<Colaborador>() {
			@Override
			public boolean apply(final Colaborador usuario) {
				return usuario.getNome().toLowerCase().contains(nome.toLowerCase());
			}
		};
	}

	private static Predicate<Colaborador> filtrarPorOrgao(final String orgao) {
		return new Predicate<Colaborador>() {
			@Override
			public boolean apply(final Colaborador usuario) {
				return orgao.equals(usuario.getCodigoUnidadeOrganizacional());
			}
		};
	}

	/**
	 * Carrega e processa a lista de Colaboradores do serviço corporativo (se o cache estiver vencido) ou do cache (se
	 * dentro da data de validade do cache).
	 */
	private void doCarregar() throws RuntimeException {
		// Faz apenas uma leitura do serviço corporativo, carregando todas as informações necessárias. Após armazenar no
		// cache, atende todas as requisições seguintes pelo cache até que ele expire (240 min após a carga).
		if (expiracaoCache != null && new Date().before(expiracaoCache) && colaboradores != null)
			return;
		synchronized (this) {
			// Somente um fluxo por vez efetuará a consulta ao serviço.
			// Os demais ficarão na fila e terão o cache já preenchido.
			if (expiracaoCache != null && new Date().before(expiracaoCache) && colaboradores != null)
				return;
			try {
				// Built in a separate list and assigned only after every record converts, so a
				// failure midway leaves the previous cache untouched.
				final List<Colaborador> colaboradoresTemp = new ArrayList<Colaborador>();
				// Lendo os dados do corporativo:
				final List<ColaboradorDTO> colaboradoresRetorno = retornaUsuarios();
				for (final ColaboradorDTO colaboradorDTO : colaboradoresRetorno) {
					// A single record without codOrgao or localTrabalho aborts the whole reload.
					// The catch below then either keeps the old cache or fails.
					if (Strings.isNullOrEmpty(colaboradorDTO.getCodOrgao())) {
						throw new RuntimeException("Cadastro de colaboradores inconsistente. Usuário matr. " + colaboradorDTO.getMatricula()
								+ " sem codOrgao");
					}

					if (colaboradorDTO.getLocalTrabalho() == null) {
						throw new RuntimeException("Cadastro de colaboradores inconsistente. Usuário matr. " + colaboradorDTO.getMatricula()
								+ " sem localTrabalho");
					}

					// Carregar dados efetivos descritos no corporativo:
					final UnidadeOrganizacional uo = unidadeOrganizacionalService.obterPorCodigo(colaboradorDTO.getCodOrgao().toString());
					// Pads to three digits, so 7 becomes "007". Longer codes are left as they are.
					final String codigoLocalDeTrabalho = StringUtils.leftPad(colaboradorDTO.getLocalTrabalho().toString(), 3, "0");
					final LocalDeTrabalho local = localDeTrabalhoService.obterPorCodigo(codigoLocalDeTrabalho);

					// Enriquecer (usuário DTO básico + unidade + local de trabalho + cargo) e adicioná-lo à lista:
					final Colaborador colaborador = colaboradorDTO.converterParaColaboradorCorporativo(uo, local);
					colaborador.setCargo(UnidadeOrganizacionalService.retornarCargo(colaboradorDTO.getCodOrgao()));
					colaboradoresTemp.add(colaborador);
					log.debug(colaborador != null ? colaborador.toString() : "-----");
				}
				this.colaboradores = colaboradoresTemp;

				// Configurando a data de validade do cache: atualizando informações a cada 240 min (4 h).
				final Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 240);
				this.expiracaoCache = cal.getTime();
			} catch (final Exception e) {
				// Stale data is served only if an earlier load succeeded. expiracaoCache is not
				// advanced, so every call after expiry tries the reload again.
				if (this.colaboradores == null || this.colaboradores.isEmpty()) {
					throw new RuntimeException("Falha ao consultar Colaboradores", e);
				}
				final String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
				log.error("Falha ao atualizar cache de Colaboradores (rastreamento " + rastreamento
						+ "). O Websupport retornará os dados existentes no cache.", e);
			}
		}
		if (this.colaboradores == null) {
			throw new RuntimeException("Problema inesperado ao carregar cache de Colaboradores");
		}
	}

	private static String getContext() {
		final Configuracao config = SpringContext.get(Configuracao.class);
		// Reads the base address from the app.restCorporativo setting on each call.
		return config.get("app.restCorporativo") + "/usuarios/retornaUsuario/";
	}

	private static List<ColaboradorDTO> retornaUsuarios() {
		log.debug("Lendo webservice: " + getContext());
		final RestUtil.RetornoXml xml = RestUtil.getXml(getContext());
		final XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class, ColaboradorDTO.class);
		// Wraps the response in a retorno element so XStream maps it to ListarRetornoDTO. The
		// opening tag is inserted only when the declaration matches this exact text. Otherwise the
		// closing tag is still appended and parsing fails.
		final String retornoXml = xml.getXmlString().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>");
		final ListarRetornoDTO retorno = (ListarRetornoDTO) xstream.fromXML(retornoXml + "</retorno>");
		return retorno.getUsuarios();
	}

	/**
	 * The alias must match the wrapper element added in retornaUsuarios.
	 */
	@XStreamAlias("retorno")
	private static class ListarRetornoDTO {

		private List<ColaboradorDTO> usuarios;

		public List<ColaboradorDTO> getUsuarios() {
			return usuarios;
		}

		public void setUsuarios(final List<ColaboradorDTO> usuarios) {
			this.usuarios = usuarios;
		}
	}
}
