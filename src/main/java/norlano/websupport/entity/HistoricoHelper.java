/*
 * Hooks transactions into a database-side history mechanism switched on by the 'app.historico'
 * setting. In version 1, afterBegin clears the transacao table and inserts the current user, and
 * beforeCommit flushes the session and clears the table again, so it must follow afterBegin in the
 * same transaction. In version 2, afterBegin calls the stored procedure spHistIniciar with user
 * and matricula, and beforeCommit does nothing. SQL runs through the given Hibernate session or,
 * without one, through the JDBC connection Spring bound to the current thread. Configuration
 * values and the DataSource are read once and kept in static fields.
 */
package norlano.websupport.entity;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.security.SecurityContext;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class HistoricoHelper {

	protected static final Logger log = LoggerFactory.getLogger(HistoricoHelper.class);

	/**
	 * Lazily filled from configuration on first use; null means not yet read.
	 */
	private static Boolean historicoAtivo;
	private static String historicoBanco;
	private static Integer historicoVersao;
	
	public static final int VERSAO_1 = 1;
	public static final int VERSAO_2 = 2;
	
	private static DataSource dataSource;
	
    public static void afterBegin(Session session) {    	
    	if (isHistoricoAtivo()) {
    		if (HistoricoHelper.getHistoricoVersao() == VERSAO_1) {
	    		// For SQLSERVER2008 the READPAST hint lets the delete skip rows locked by other
	    		// transactions instead of waiting; SQLSERVER2000 and any other value use a plain
	    		// delete.
	    		if (HistoricoHelper.getHistoricoBanco().equals("SQLSERVER2000")) {
	    			executarSql("DELETE FROM transacao", session);
	    		} else if (HistoricoHelper.getHistoricoBanco().equals("SQLSERVER2008")) {
	    			executarSql("DELETE FROM transacao with ( READPAST )", session);	    		
	    		} else {
	    			executarSql("DELETE FROM transacao",  session);
	    		}
	    		
	    		// The user name is placed inside a quoted SQL literal, which is why getUsuario
	    		// strips single quotes.
	    		executarSql("INSERT INTO transacao (usuario) values ('" + getUsuario() + "')", session);
    		}else if (HistoricoHelper.getHistoricoVersao() == VERSAO_2) {
    			executarSql("EXEC spHistIniciar '" + getUsuario() + "' , '" + getMatricula() + "'", session);
    		} else {
    			throw new IllegalStateException("A versão configurada do Sistema de histórico é inválida");
    		}
		}
    }

    public static void beforeCommit(Session session) {
    	if (isHistoricoAtivo()) {
    		if (HistoricoHelper.getHistoricoVersao() == VERSAO_1) {
    			if (session != null) {
    				session.flush(); //necessário para que os valores sejam efetivamente salvos no banco nesse ponto. Sem isso, o delete from transacao ocorre antes do update from transacao.
    			}
    			if (HistoricoHelper.getHistoricoBanco().equals("SQLSERVER2000")) {
        			executarSql("DELETE FROM transacao", session);
        		} else if (HistoricoHelper.getHistoricoBanco().equals("SQLSERVER2008")) {
        			executarSql("DELETE FROM transacao with ( READPAST )", session);	    		
        		} else {
        			executarSql("DELETE FROM transacao",  session);
        		}
    		} else if  (HistoricoHelper.getHistoricoVersao() == VERSAO_2) {
    		} else {
    			throw new IllegalStateException("Versão não suportada do Sistema de histórico");
    		}
		}
    }
    
    /**
     * Without a session the SQL goes through the thread-bound JDBC connection, which requires an
     * active Spring-managed transaction on the dataSource bean.
     */
    public static void afterBegin() { afterBegin(null); }
    public static void beforeCommit() { beforeCommit(null); }
    
    private static void executarSql(String sql, Session session) {

    	// The Hibernate path runs a native update on the session's own connection; the JDBC path
    	// closes only its Statement and leaves the connection to the transaction manager, wrapping
    	// any SQLException in a RuntimeException.
    	if (session != null) {
			SQLQuery sqlQuery = session.createSQLQuery(sql);
			sqlQuery.executeUpdate();
    	} 
    	else {
			Connection con = getThreadConnection();
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				stmt.executeUpdate(sql);
			} 
			catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
			finally {
				try {
					if (stmt != null) 
						stmt.close();
				} 
				catch (SQLException e) { }
			}
    	}
    }
    
	private static Connection getThreadConnection() {
		ConnectionHolder conHolder = (ConnectionHolder) TransactionSynchronizationManager.getResource(getDataSource());
		// Spring binds a ConnectionHolder under the DataSource key only while a transaction it
		// manages is active on this thread.
		if (conHolder == null) {
			throw new IllegalStateException("Sistema de histórico não pode usado pois o TransactionManager não associou a conexão à thread");
		}
		
		return conHolder.getConnectionHandle().getConnection();
	}

	private static String getUsuario() {
		String usuario = SecurityContext.getUsername();
		
		if (Strings.isNullOrEmpty(usuario)) { 
			// A null or empty username falls back to "_system"; quotes are then removed and spaces
			// trimmed, so "ab'c " becomes "abc".
			usuario = "_system";
		}
		usuario = usuario.replace("'", "").trim();
		return usuario;
	}
	
	private static String getMatricula() {
		String matricula = SecurityContext.getMatricula();
		
		if (Strings.isNullOrEmpty(matricula)) { 
			matricula = "";
		}
		// Quotes, hyphens and dots are removed, so "12.345-6" becomes "123456"; a missing
		// matricula becomes an empty string.
		matricula = matricula.replace("'", "").replace("-", "").replace(".", "").trim();

		return matricula;
	}
	
	private static DataSource getDataSource() {
		if (dataSource != null) {
			return dataSource;
		} 
		
		dataSource = (DataSource) SpringContext.get("dataSource");
		
		if (dataSource == null) {
			throw new IllegalStateException("Sistema de histórico não pode usado pois o bean 'dataSource' não foi encontrado");
		}

		return dataSource;
	}
	
	/**
	 * Se ATIVO irá funcionar em conjunto com o mecanismo de histórico via banco
	 * de dados (configuração 'app.historico').
	 */
	public static boolean isHistoricoAtivo() {
		if (historicoAtivo != null) {
			return historicoAtivo;
		} 
		
		Configuracao config = SpringContext.get(Configuracao.class);
		historicoAtivo = config.getBoolean("app.historico");
		
		return historicoAtivo;
	}
	
	public static String getHistoricoBanco() {
		if (historicoBanco != null) {
			return historicoBanco;
		} 
		
		Configuracao config = SpringContext.get(Configuracao.class);
		historicoBanco = config.get("app.historico.banco");
		if (historicoBanco == null || historicoBanco.equals("")) {
			historicoBanco = "SQLSERVER2008";
		}
		
		return historicoBanco;
	}
	
	public static Integer getHistoricoVersao() {
		if (historicoVersao != null) {
			return historicoVersao;
		} 
		
		Configuracao config = SpringContext.get(Configuracao.class);
		
		if (! config.exists("app.historico.versao") ) {
			historicoVersao = VERSAO_1;	}
		else {
			historicoVersao = config.getInt("app.historico.versao");
		}
		
		// The cache is reset to null before throwing, so an invalid setting such as 3 is reported
		// again on every call instead of being remembered; version 2 also rejects any
		// 'app.historico.banco' setting.
		if (historicoVersao != VERSAO_1 && historicoVersao != VERSAO_2) {
			historicoVersao = null;
			throw new IllegalStateException("A configuração 'app.historico.versao' deve valer 1 ou 2");
		}
		
		if (historicoVersao == VERSAO_2 && config.exists("app.historico.banco")) {
			historicoVersao = null;
			throw new IllegalStateException("Sistema de histórico na versão 2. Nesse caso, remova 'app.historico.banco' do pom.xml e do app.properties.");
		}
		
		return historicoVersao;
	}
}
