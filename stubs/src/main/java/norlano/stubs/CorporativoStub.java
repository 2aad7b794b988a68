package norlano.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in (stubs/): substituto dos serviços corporativo (usuários e unidades organizacionais,
 * app.restCorporativo) e do RH (locais de trabalho, app.restRhweb), só com os endereços que a
 * biblioteca consulta. Monta o XML a partir dos arquivos de dados em
 * stubs/src/main/resources/norlano/stubs/corporativo/, cuja primeira linha de dados dá os nomes
 * dos elementos. Sobe no próprio contexto do exemplo, em /stub/corporativo/* e /stub/rhweb/*.
 */
public class CorporativoStub extends HttpServlet {

	private static final String DECLARACAO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static void registrar(ServletContext contexto) {
		contexto.addServlet("corporativoStub", new CorporativoStub()).addMapping("/stub/corporativo/*", "/stub/rhweb/*");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String xml;
		switch (req.getServletPath() + req.getPathInfo()) {
		case "/stub/corporativo/usuarios/retornaUsuario/":
			// os clientes envolvem a lista num <retorno> logo após a declaração
			xml = DECLARACAO + lista("usuarios.txt", "usuarios", "usuario");
			break;
		case "/stub/corporativo/orgaos/retornaOrgao/":
			xml = DECLARACAO + lista("orgaos.txt", "orgaos", "orgao");
			break;
		case "/stub/rhweb/localTrabalho/pesquisar.xml":
			xml = DECLARACAO + "<retorno><sucesso>true</sucesso>" + lista("locais.txt", "conteudo", "localTrabalho") + "</retorno>";
			break;
		case "/stub/rhweb/falha/localTrabalho/pesquisar.xml":
			// resposta do serviço do RH quando a consulta falha
			xml = DECLARACAO + "<retorno><sucesso>false</sucesso><conteudo/></retorno>";
			break;
		case "/stub/rhweb/localTrabalho/pesquisar/":
			xml = DECLARACAO + lista("locais.txt", "locais", "localTrabalho");
			break;
		default:
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// o texto vai em UTF-8, como declarado; os clientes leem o nome do usuário nessa forma
		// (ColaboradorDTO.getNome)
		resp.setContentType("application/xml");
		resp.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Uma linha do arquivo por item, uma coluna por elemento; valor vazio não gera elemento. */
	private String lista(String arquivo, String elementoLista, String elementoItem) throws IOException {
		StringBuilder xml = new StringBuilder("<").append(elementoLista).append(">");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("corporativo/" + arquivo), StandardCharsets.UTF_8))) {
			String[] colunas = null;
			for (String linha; (linha = in.readLine()) != null;) {
				if (linha.isEmpty() || linha.startsWith("#")) {
					continue;
				}
				String[] valores = linha.split(";", -1);
				if (colunas == null) {
					colunas = valores;
					continue;
				}
				xml.append("<").append(elementoItem).append(">");
				for (int i = 0; i < colunas.length; i++) {
					if (!valores[i].isEmpty()) {
						xml.append("<").append(colunas[i]).append(">").append(escapar(valores[i])).append("</").append(colunas[i]).append(">");
					}
				}
				xml.append("</").append(elementoItem).append(">");
			}
		}
		return xml.append("</").append(elementoLista).append(">").toString();
	}

	private static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
