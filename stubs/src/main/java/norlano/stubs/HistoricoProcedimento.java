package norlano.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in (stubs/): o procedimento spHistIniciar do sistema de histórico do banco, declarado no
 * H2 como alias deste método por stubs/historico.sql. Como a versão 1 do HistoricoHelper faz na
 * tabela transacao, troca a linha da transação pela do usuário e matrícula informados.
 */
public class HistoricoProcedimento {

	public static void iniciar(Connection con, String usuario, String matricula) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate("delete from transacao");
		}
		try (PreparedStatement ps = con.prepareStatement("insert into transacao (usuario, matricula) values (?, ?)")) {
			ps.setString(1, usuario);
			ps.setString(2, matricula);
			ps.executeUpdate();
		}
	}
}
