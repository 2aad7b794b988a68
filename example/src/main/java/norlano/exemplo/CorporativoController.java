/*
 * REST reads of corporate data. Each public method takes its query parameters from params, calls
 * one of three injected services (colaboradores, unidades organizacionais or locais de trabalho),
 * and returns the result for XML or JSON serialization. Most collection results are copied into a
 * new ArrayList before returning. The last three methods skip the services: they call the portal
 * and rhweb web-service readers directly and, for users and units, convert each DTO into the
 * corporate type the other methods return.
 */
package norlano.exemplo;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import norlano.websupport.service.corporativo.Colaborador;
import norlano.websupport.service.corporativo.ColaboradorService;
import norlano.websupport.service.corporativo.LocalDeTrabalho;
import norlano.websupport.service.corporativo.LocalDeTrabalhoService;
import norlano.websupport.service.corporativo.UnidadeOrganizacional;
import norlano.websupport.service.corporativo.UnidadeOrganizacionalService;
import norlano.websupport.service.portal.ws.ColaboradorDTO;
import norlano.websupport.service.portal.ws.LeUnidadeOrganizacionalWS;
import norlano.websupport.service.portal.ws.LeUsuarioWS;
import norlano.websupport.service.portal.ws.UnidadeOrganizacionalDTO;
import norlano.websupport.service.rhweb.ws.LeLocalTrabalhoWS;
import norlano.websupport.service.rhweb.ws.LocalTrabalhoDTO;
import norlano.websupport.web.controller.BaseController;

/**
 * Consultas aos serviços corporativo e do RH: /app/rest/corporativo/&lt;método&gt;.xml ou .json
 */
public class CorporativoController extends BaseController {

	@Inject
	private ColaboradorService colaboradorService;

	@Inject
	private UnidadeOrganizacionalService unidadeOrganizacionalService;

	@Inject
	private LocalDeTrabalhoService localDeTrabalhoService;

	// colaboradores (?matricula=, ?cpf=, ?nome=, ?unidade=)

	public Colaborador colaborador() {
		// The matricula parameter is read as an integer, and the service looks the employee up by
		// it.
		return colaboradorService.obterPorMatricula(params.asInt("matricula"));
	}

	public Colaborador colaboradorPorCpf() {
		return colaboradorService.obterPorCPF(params.asString("cpf"));
	}

	public List<Colaborador> colaboradoresPorNome() {
		// Copying into an ArrayList gives the response a concrete List whatever collection type
		// the service returns.
		return new ArrayList<>(colaboradorService.pesquisarPorNome(params.asString("nome"), true));
	}

	public Colaborador colaboradorPorMatriculaENome() {
		// Matches matricula and nome in a single lookup, both taken from the same request.
		return colaboradorService.obterPorMatriculaENome(params.asInt("matricula"), params.asString("nome"), true);
	}

	public List<Colaborador> colaboradoresDaUnidade() {
		// The unidade parameter is passed as the unit code string.
		return new ArrayList<>(colaboradorService.pesquisarPorCodigoDaUnidadeOrganizacional(params.asString("unidade"), true));
	}

	public List<Colaborador> colaboradoresAtivos() {
		return new ArrayList<>(colaboradorService.pesquisarColaboradoresAtivos());
	}

	public Colaborador ordenadorDespesa() {
		// The next three methods read the same unidade parameter and each asks the service for a
		// different role holder within that unit.
		return colaboradorService.obterOrdenadorDespesa(params.asString("unidade"));
	}

	public Colaborador presidenteDiretor() {
		return colaboradorService.obterPresidenteDiretor(params.asString("unidade"));
	}

	public Colaborador assessorSuperintendente() {
		return colaboradorService.obterAssessorSuperintendente(params.asString("unidade"));
	}

	// unidades organizacionais (?codigo=, ?sigla=)

	public UnidadeOrganizacional unidade() {
		return unidadeOrganizacionalService.obterPorCodigo(params.asString("codigo"));
	}

	public List<UnidadeOrganizacional> diretorias() {
		return new ArrayList<>(unidadeOrganizacionalService.pesquisarDiretorias());
	}

	public List<UnidadeOrganizacional> superintendencias() {
		return new ArrayList<>(unidadeOrganizacionalService.pesquisarSuperintendencias());
	}

	public List<UnidadeOrganizacional> gerencias() {
		// Gerencias are filtered by the sigla of a superintendência, and coordenadorias by the
		// sigla of a gerência. Both read the same sigla parameter.
		return new ArrayList<>(unidadeOrganizacionalService.pesquisarGerenciasPorSiglaSuperintendencia(params.asString("sigla")));
	}

	public List<UnidadeOrganizacional> coordenadorias() {
		return new ArrayList<>(unidadeOrganizacionalService.pesquisarCoordenadoriasPorSiglaGerencia(params.asString("sigla")));
	}

	// locais de trabalho (?codigo=)

	public LocalDeTrabalho local() {
		return localDeTrabalhoService.obterPorCodigo(params.asString("codigo"));
	}

	public List<LocalDeTrabalho> locais() {
		// Returned as the service gives it, without the ArrayList copy used by the other list
		// methods.
		return localDeTrabalhoService.pesquisarLocaisDeTrabalho();
	}

	// leitores portal.ws e rhweb.ws, sem cache

	public List<Colaborador> usuariosWS() {
		// Each ColaboradorDTO is converted to a Colaborador, so the response has the same shape as
		// colaboradoresAtivos and the other service-backed methods.
		List<Colaborador> usuarios = new ArrayList<>();
		for (ColaboradorDTO dto : LeUsuarioWS.retornaUsuarios()) {
			usuarios.add(dto.converterParaColaboradorCorporativo());
		}
		return usuarios;
	}

	public List<UnidadeOrganizacional> unidadesWS() {
		List<UnidadeOrganizacional> unidades = new ArrayList<>();
		// The same conversion for units: each UnidadeOrganizacionalDTO becomes an
		// UnidadeOrganizacional.
		for (UnidadeOrganizacionalDTO dto : LeUnidadeOrganizacionalWS.retornaUnidadesOrganizacionais()) {
			unidades.add(dto.converterParaUOCorporativo());
		}
		return unidades;
	}

	public List<LocalTrabalhoDTO> locaisWS() {
		// Unlike the two readers above, this returns the rhweb DTOs without conversion.
		return LeLocalTrabalhoWS.retornaLocaisTrabalho();
	}
}
