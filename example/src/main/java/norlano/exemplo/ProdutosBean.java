package norlano.exemplo;

import java.math.BigDecimal;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.inject.Inject;

import norlano.websupport.web.bean.BaseBean;
import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.backbutton.BackButtonBean;
import norlano.websupport.web.controller.RequestParams;

/**
 * Bean das páginas view/produtos.xhtml (lista) e view/produto.xhtml (detalhe): navegação pelo
 * BackButtonBean e os auxiliares de tela do BaseBean.
 */
@SuppressWarnings("serial")
@Bean
public class ProdutosBean extends BaseBean {

	@Inject
	private transient ProdutoService produtoService;

	@Inject
	private transient BackButtonBean backButtonBean;

	private String filtro;
	private List<Produto> produtos;
	/** produto da página de detalhe (parâmetro id) */
	private Produto produto;
	/** produto detalhado antes de voltar à lista (parâmetro guardado no BackButtonBean) */
	private Produto visto;
	private String nome;
	private BigDecimal preco;

	@PostConstruct
	public void iniciar() {
		RequestParams params = getRequestParams();
		filtro = params.exist("filtro") ? params.asString("filtro") : "";
		produtos = produtoService.pesquisar("nome", true);
		produtos.removeIf(p -> !p.getNome().toLowerCase().contains(filtro.toLowerCase()));
		if (params.exist("id")) {
			produto = produtoService.obterPorId(params.asInt("id"));
		}
		List<Object> voltou = backButtonBean.getBackButtonParams();
		if (voltou != null) {
			visto = produtoService.obterPorId((Integer) voltou.get(0));
		}
	}

	/**
	 * Vai da lista ao detalhe do produto: o retorno guarda a query string da lista e o id do
	 * produto, devolvido à lista pelo BackButtonBean.
	 */
	public void detalhar(Integer id) {
		backButtonBean.saveAndRedirect("Produtos", "Voltar para produtos", "filtro=" + filtro, url(id), false, id);
	}

	/** Do detalhe ao produto seguinte, empilhando o detalhe atual. */
	public void proximo() {
		backButtonBean.saveAndRedirect(produto.getNome(), "Voltar para " + produto.getNome(), "id=" + produto.getId(),
				url(produto.getId() % 3 + 1), false, produto.getId());
	}

	private String url(Integer id) {
		return FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/app/view/produto.xhtml?id=" + id;
	}

	public void mostrarInfo() {
		addInfo("Existem " + produtos.size() + " produtos.");
	}

	public void mostrarErro() {
		addError("Erro de exemplo.");
	}

	/** erro no campo nome, com o foco nele */
	public void validarNome() {
		if (nome == null || nome.trim().length() < 3) {
			addError("f:abas:nome", "Informe ao menos 3 letras.", true);
		}
	}

	public void limpar() {
		limparForm("f:abas:campos");
	}

	public void reiniciarTabela() {
		resetTable("f:abas:tabela");
	}

	public void reiniciarLista() {
		resetList("f:abas:lista");
	}

	public void irParaEdicao() {
		definirAbaAtiva("f:abas", "edicao");
	}

	public void bloquear() {
		bloquear("f:abas:campos");
	}

	public void desbloquear() {
		desbloquear("f:abas:campos");
	}

	public void contar() {
		addCallbackParam("total", produtos.size());
	}

	public String getFiltro() {
		return filtro;
	}

	public List<Produto> getProdutos() {
		return produtos;
	}

	public Produto getProduto() {
		return produto;
	}

	public Produto getVisto() {
		return visto;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public BigDecimal getPreco() {
		return preco;
	}

	public void setPreco(BigDecimal preco) {
		this.preco = preco;
	}
}
