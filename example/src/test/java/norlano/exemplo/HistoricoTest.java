/*
 * Calls HistoricoHelper.afterBegin and its getters against the example's H2 database under
 * different app.historico settings, and checks the statistics bean HistoricoRevisaoBean. Before
 * each test the private properties object of the Configuracao bean is reached by reflection and
 * copied, and user "joao" is authenticated through the application's authenticationManager; after
 * each test the security context is cleared and the copy put back. configurar changes one key and
 * nulls HistoricoHelper's static fields so the next call reads the properties again, and
 * naTransacao runs work in a transaction marked rollback-only.
 */
package norlano.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import norlano.exemplo.admin.HistoricoRevisaoBean;
import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.entity.HistoricoHelper;
import norlano.websupport.security.UsuarioAuthenticationToken;

/**
 * Ganchos do histórico (HistoricoHelper.afterBegin, chamado como o BaseTasklet o chama: numa
 * transação, com o usuário autenticado) no H2 do exemplo, nas versões 1 e 2, e a tela de
 * estatística de transações.
 */
public class HistoricoTest {

	/**
	 * The live Properties object held by Configuracao, so edits through it are seen by the
	 * application at once.
	 */
	private Properties propriedades;
	/**
	 * A new test instance is made for each test, so this starts empty and holds only the snapshot
	 * of that test.
	 */
	private Properties original = new Properties();

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	@Before
	public void guardarConfiguracao() throws Exception {
		Field f = Configuracao.class.getDeclaredField("properties");
		f.setAccessible(true);
		propriedades = (Properties) f.get(SpringContext.get(Configuracao.class));
		// putAll copies the entries, so later edits to propriedades leave the snapshot unchanged.
		original.putAll(propriedades);
		UsuarioAuthenticationToken token = new UsuarioAuthenticationToken("joao", "");
		token.setValidarSenha(false);
		// The token goes through the authenticationManager bean and the result is put in the
		// security context, since afterBegin expects an authenticated user.
		SecurityContextHolder.getContext().setAuthentication(((AuthenticationManager) SpringContext.get("authenticationManager")).authenticate(token));
	}

	@After
	public void restaurarConfiguracao() throws Exception {
		SecurityContextHolder.clearContext();
		// Clearing before putAll also drops keys a test added; configurar(null, null) then only
		// resets the cached fields.
		propriedades.clear();
		propriedades.putAll(original);
		configurar(null, null);
	}

	/** Muda (ou remove, com valor null) uma chave e limpa o cache estático do HistoricoHelper. */
	private void configurar(String chave, String valor) throws Exception {
		// A null key skips the property change and only resets the cache.
		if (chave != null) {
			if (valor == null) {
				propriedades.remove(chave);
			} else {
				propriedades.setProperty(chave, valor);
			}
		}
		// Without nulling these three static fields the helper would keep the values read by an
		// earlier test.
		for (String campo : new String[] { "historicoAtivo", "historicoBanco", "historicoVersao" }) {
			Field f = HistoricoHelper.class.getDeclaredField(campo);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Roda numa transação desfeita no fim. */
	private <T> T naTransacao(Supplier<T> acao) {
		return new TransactionTemplate(SpringContext.get(PlatformTransactionManager.class)).execute(status -> {
			// Rollback undoes the row afterBegin writes to transacao, which keeps the table with
			// exactly the one row queryForObject needs in the next test.
			status.setRollbackOnly();
			return acao.get();
		});
	}

	private String transacaoDepoisDoAfterBegin() {
		return naTransacao(() -> {
			HistoricoHelper.afterBegin();
			// Joins usuario and matricula with a slash, an absent matricula giving an empty
			// string: version 1 yields "joao/", version 2 "joao/1002".
			return new JdbcTemplate(SpringContext.get(DataSource.class))
					.queryForObject("select usuario || '/' || coalesce(matricula, '') from transacao", String.class);
		});
	}

	@Test
	public void versao1GravaOUsuarioEmTransacao() {
		// With the example's unchanged settings the helper reports version 1 and database
		// SQLSERVER2000.
		assertEquals(Integer.valueOf(1), HistoricoHelper.getHistoricoVersao());
		assertEquals("SQLSERVER2000", HistoricoHelper.getHistoricoBanco());
		assertEquals("joao/", transacaoDepoisDoAfterBegin());
	}

	@Test
	public void versao2ChamaSpHistIniciarComUsuarioEMatricula() throws Exception {
		// app.historico.banco is removed first because version 2 rejects it, as
		// versaoEBancoConferidos shows.
		configurar("app.historico.banco", null);
		configurar("app.historico.versao", "2");
		assertEquals("joao/1002", transacaoDepoisDoAfterBegin());
	}

	@Test
	public void versaoEBancoConferidos() throws Exception {
		configurar("app.historico.versao", "3");
		try {
			// Version 3 is refused by the getter itself, with a message naming the allowed
			// versions.
			HistoricoHelper.getHistoricoVersao();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("1 ou 2"));
		}
		// a versão 2 não aceita app.historico.banco
		configurar("app.historico.versao", "2");
		try {
			// The version 2 and banco conflict is reported by afterBegin, not by the getters.
			HistoricoHelper.afterBegin();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("remova 'app.historico.banco'"));
		}
		configurar("app.historico.versao", null);
		configurar("app.historico.banco", null);
		// With both keys removed the database falls back to SQLSERVER2008.
		assertEquals("SQLSERVER2008", HistoricoHelper.getHistoricoBanco());
		// desligado, nada é executado (nem é preciso transação)
		configurar("app.historico", "false");
		// Called outside naTransacao: when disabled it must run nothing at all.
		HistoricoHelper.afterBegin();
	}

	@Test
	public void estatisticaDeTransacoesSoNaVersao1() throws Exception {
		HistoricoRevisaoBean bean = new HistoricoRevisaoBean();
		// The bean is made with new, so autowireBean is needed to inject its Spring dependencies.
		SpringContext.getContext().getAutowireCapableBeanFactory().autowireBean(bean);
		// o T-SQL dado (CONVERT com estilo 112) chega ao H2, que não o aceita
		try {
			naTransacao(bean::getXAxisCategories);
			fail();
		} catch (RuntimeException e) {
			Throwable causa = e;
			// The SQL error arrives wrapped, so the loop walks to the root cause to read H2's
			// message.
			while (causa.getCause() != null) {
				causa = causa.getCause();
			}
			// H2 marks the position where parsing stopped with [*].
			assertTrue(causa.getMessage(), causa.getMessage().contains("CONVERT(VARCHAR, DATA,[*] 112)"));
		}
		configurar("app.historico.banco", null);
		configurar("app.historico.versao", "2");
		bean = new HistoricoRevisaoBean();
		SpringContext.getContext().getAutowireCapableBeanFactory().autowireBean(bean);
		// In version 2 the same calls run without the T-SQL statement and return empty series
		// inside the rolled-back transaction.
		assertEquals("[]", naTransacao(bean::getXAxisCategories));
		assertEquals("[]", bean.getSeriesDataDML());
		assertEquals(1000, bean.getYAxisMax());
	}
}
