/*
 * Queries the corporativo REST controller over HTTP, with data served by stubs. It also calls
 * Spring beans directly for the CPF lookup, portal user equality and cache behaviour. rest only
 * prefixes the path and returns the body. recargaQueFalhaGuardaOsDados points a service address in
 * the shared Configuracao at a failing path and expires a private cache field by reflection. It
 * restores the address in finally, so later tests in the same JVM reach the working stub again.
 */
package norlano.exemplo;

import static norlano.exemplo.ExemploServidor.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.service.corporativo.ColaboradorService;
import norlano.websupport.service.corporativo.LocalDeTrabalhoService;
import norlano.websupport.service.corporativo.UnidadeOrganizacionalService;
import norlano.websupport.service.portal.ws.ColaboradorDTO;
import norlano.websupport.service.portal.ws.LeUsuarioWS;

/**
 * Consultas aos serviços corporativo e do RH (substituídos por stubs/CorporativoStub) pelo
 * controlador REST do exemplo, e as regras de CPF, do ordenador de despesas e do cache.
 */
public class CorporativoTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	private static String rest(String caminho) throws Exception {
		// The status code is ignored, so assertions rely only on the body text.
		return get("/app/rest/corporativo/" + caminho).body();
	}

	@Test
	public void colaboradores() throws Exception {
		String paulo = rest("colaborador.xml?matricula=1004");
		assertTrue(paulo, paulo.contains("<nome>Paulo Gonçalves</nome>"));
		assertTrue(paulo, paulo.contains("<cargo>Gerente</cargo>"));
		assertTrue(paulo, paulo.contains("<login>paulo.goncalves</login>"));
		assertTrue(paulo, paulo.contains("<sigla>GEROP</sigla>"));
		// localTrabalho 7 é o local "007"
		assertTrue(paulo, paulo.contains("<descricao>Edificio Anexo</descricao>"));

		// An upper-case term matches mixed-case names, and Pedro Souza is expected to be absent
		// from the result.
		String souzas = rest("colaboradoresPorNome.xml?nome=SOUZA");
		assertTrue(souzas, souzas.contains("Ana Souza") && souzas.contains("Carlos Souza") && !souzas.contains("Pedro Souza"));
		// Matricula and name must match together: 1005 with "ana" is found, while 1005 with
		// "carlos" returns no matricula element.
		assertTrue(rest("colaboradorPorMatriculaENome.xml?matricula=1005&nome=ana").contains("<matricula>1005</matricula>"));
		assertFalse(rest("colaboradorPorMatriculaENome.xml?matricula=1005&nome=carlos").contains("<matricula>"));
		String unidade = rest("colaboradoresDaUnidade.xml?unidade=12345678000");
		assertTrue(unidade, unidade.contains("<matricula>1005</matricula>") && unidade.contains("<matricula>1006</matricula>"));
		String ativos = rest("colaboradoresAtivos.xml");
		// 3001 is absent here; cpfComOuSemFormatacao reaches it only through the overload given
		// false.
		assertTrue(ativos.contains("<matricula>2003</matricula>") && !ativos.contains("<matricula>3001</matricula>"));
	}

	@Test
	public void responsaveisPelaUnidade() throws Exception {
		// ordenador de despesas: a coordenadoria sobe à gerência (6 dígitos), as demais à
		// superintendência (4 dígitos), completando 11 dígitos com zeros
		assertTrue(rest("ordenadorDespesa.xml?unidade=12345678000").contains("<matricula>1004</matricula>"));
		// By the rule above, 12345600000 keeps 1234 and pads to 12340000000, whose ordinator is
		// expected to be 1003.
		assertTrue(rest("ordenadorDespesa.xml?unidade=12345600000").contains("<matricula>1003</matricula>"));
		assertTrue(rest("presidenteDiretor.xml?unidade=12345678000").contains("<matricula>1001</matricula>"));
		assertTrue(rest("assessorSuperintendente.xml?unidade=12345678000").contains("<matricula>1002</matricula>"));
		// An unknown area comes back as a descricaoErro element rather than an empty result.
		assertTrue(rest("ordenadorDespesa.xml?unidade=31234567000").contains("<descricaoErro>A área não foi encontrada.</descricaoErro>"));
	}

	@Test
	public void unidadesELocais() throws Exception {
		assertTrue(rest("unidade.xml?codigo=21001000000").contains("<sigla>GERAD</sigla>"));
		String diretorias = rest("diretorias.xml");
		// Each level lists only its own units: diretorias exclude SUPOP, and superintendencias
		// exclude every GER sigla.
		assertTrue(diretorias.contains("PRES") && diretorias.contains("DIRAD") && !diretorias.contains("SUPOP"));
		String superintendencias = rest("superintendencias.xml");
		assertTrue(superintendencias.contains("ASSUP") && superintendencias.contains("SUPAD") && !superintendencias.contains("GER"));
		String gerencias = rest("gerencias.xml?sigla=SUPAD");
		// Only GERAD belongs under SUPAD; GERAN and GEROP must be absent.
		assertTrue(gerencias, gerencias.contains("GERAD") && !gerencias.contains("GERAN") && !gerencias.contains("GEROP"));
		assertTrue(rest("coordenadorias.xml?sigla=GEROP").contains("<sigla>COOPE</sigla>"));
		assertTrue(rest("local.xml?codigo=012").contains("<descricao>Regional Norte</descricao>"));
		assertTrue(rest("locais.xml").contains("<codigo>001</codigo>"));
	}

	@Test
	public void leitoresPortalERhweb() throws Exception {
		String usuarios = rest("usuariosWS.xml");
		// no portal, o login vem dos e-mails @empresa.example
		assertTrue(usuarios, usuarios.contains("<nome>Lúcia Freitas</nome>") && usuarios.contains("<login>lucia.freitas</login>"));
		// The unit reader also returns a unit whose description marks it extinct.
		assertTrue(rest("unidadesWS.xml").contains("<descricao>Gerencia Extinta</descricao>"));
		assertTrue(rest("locaisWS.xml").contains("<codigo>007</codigo>"));
	}

	@Test
	public void usuariosDoPortalIguaisPelaMatricula() {
		List<ColaboradorDTO> usuarios = LeUsuarioWS.retornaUsuarios();
		assertTrue(usuarios.contains(usuarios.get(0)));
		// A second call builds a new list, so finding the first element at index 0 shows that
		// equality does not depend on being the same instance.
		assertEquals(0, LeUsuarioWS.retornaUsuarios().indexOf(usuarios.get(0)));
	}

	@Test
	public void cpfComOuSemFormatacao() {
		ColaboradorService service = SpringContext.get(ColaboradorService.class);
		// Punctuated and digits-only CPFs both resolve to 1001, while a space-separated form
		// returns null.
		assertEquals(Integer.valueOf(1001), service.obterPorCPF("111.444.777-35").getMatricula());
		assertEquals(Integer.valueOf(1001), service.obterPorCPF("11144477735").getMatricula());
		assertNull(service.obterPorCPF("111 444 777 35"));
		// This CPF returns null with the one-argument lookup and resolves to 3001 only when false
		// is passed.
		assertNull(service.obterPorCPF("04601246091"));
		assertEquals(Integer.valueOf(3001), service.obterPorCPF("046.012.460-91", false).getMatricula());
	}

	@Test
	public void cacheGuardaOsDadosQuandoARecargaFalha() throws Exception {
		UnidadeOrganizacionalService service = SpringContext.get(UnidadeOrganizacionalService.class);
		// Appending /naoexiste points the unit service at a path that does not exist on this
		// server.
		recargaQueFalhaGuardaOsDados("app.restCorporativo", "/naoexiste", UnidadeOrganizacionalService.class, service,
				() -> assertEquals("PRES", service.obterPorCodigo("10000000000").getSigla()),
				() -> new UnidadeOrganizacionalService().obterPorCodigo("10000000000"), "Falha ao consultar Unidades Organizacionais");
	}

	@Test
	public void locaisGuardamOsDadosQuandoOServicoRespondeFalha() throws Exception {
		LocalDeTrabalhoService service = SpringContext.get(LocalDeTrabalhoService.class);
		// Appending /falha points the local service at a path where the stub answers with a
		// failure.
		recargaQueFalhaGuardaOsDados("app.restRhweb", "/falha", LocalDeTrabalhoService.class, service,
				() -> assertEquals("Regional Norte", service.obterPorCodigo("012").getDescricao()),
				() -> new LocalDeTrabalhoService().obterPorCodigo("012"), "Falha ao consultar Locais Trabalho");
	}

	/**
	 * Com o endereço da chave trocado pelo que falha e o cache vencido, a consulta ainda acha os
	 * dados guardados; sem dados anteriores, a falha chega a quem consulta.
	 */
	private static void recargaQueFalhaGuardaOsDados(String chave, String sufixo, Class<?> tipo, Object service,
			Runnable consulta, Runnable consultaSemDados, String mensagem) throws Exception {
		Configuracao config = SpringContext.get(Configuracao.class);
		String endereco = config.get(chave);
		// The first query, with the good address, fills the cache with data.
		consulta.run();
		config.loadPropertiesFromMap(Collections.singletonMap(chave, endereco + sufixo));
		try {
			Field expiracao = tipo.getDeclaredField("expiracaoCache");
			expiracao.setAccessible(true);
			// Setting the expiry to the epoch makes the cache stale, so the next query tries to
			// reload from the failing address.
			expiracao.set(service, new Date(0));
			// Still passes, which means the previously loaded data survives the failed reload.
			consulta.run();
			try {
				// A fresh instance has no cached data, so the failure reaches the caller as a
				// RuntimeException with the given message.
				consultaSemDados.run();
				fail();
			} catch (RuntimeException e) {
				assertEquals(mensagem, e.getMessage());
			}
		} finally {
			// Configuracao is shared by the whole JVM, so the address is restored even when an
			// assertion fails.
			config.loadPropertiesFromMap(Collections.singletonMap(chave, endereco));
		}
	}
}
