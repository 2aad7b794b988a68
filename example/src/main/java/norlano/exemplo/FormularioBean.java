/*
 * Backing bean for a demo form. Each field holds one value the page binds to, while enviar and
 * falhar produce an info message and a business error. Two product lists feed the selects and are
 * loaded differently: getProdutos queries on every call, while getProdutosObjeto queries once per
 * bean instance and then keeps the list.
 */
package norlano.exemplo;

import java.math.BigDecimal;
import java.util.List;

import javax.inject.Inject;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.BaseBean;

/**
 * Bean da página view/formulario.xhtml: validadores, conversores e componentes da biblioteca.
 */
@SuppressWarnings("serial")
@Bean
public class FormularioBean extends BaseBean {

	@Inject
	private transient ProdutoService produtoService;

	private String cpf;
	private String cnpj;
	private String email;
	private String cpfCnpj;
	private Integer matricula;
	private BigDecimal valor;
	private BigDecimal valorSemMilhar;
	private Integer quantidade;
	private Produto produto;
	private Produto produtoObjeto;
	/** carregados uma vez por view: o objectConverter devolve estas mesmas instâncias */
	private List<Produto> produtosObjeto;

	/**
	 * Only adds a message; the submitted values are already stored in the fields by then.
	 */
	public void enviar() {
		addInfo("Formulário recebido.");
	}

	public void falhar() {
		// Thrown so the page shows how a BusinessException reaches the user.
		throw new BusinessException("Operação recusada pelo exemplo.");
	}

	/** consultados a cada requisição, na sessão que o produtoConverter também usa */
	public List<Produto> getProdutos() {
		// Nothing is cached here, so each getter call during rendering runs a new query ordered by
		// nome.
		return produtoService.pesquisar("nome", true);
	}

	public List<Produto> getProdutosObjeto() {
		// Only null triggers the query, so an empty result is cached as well. Later calls return
		// the same list object.
		if (produtosObjeto == null) {
			produtosObjeto = produtoService.pesquisar("nome", true);
		}
		return produtosObjeto;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Integer getMatricula() {
		return matricula;
	}

	public void setMatricula(Integer matricula) {
		this.matricula = matricula;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getValorSemMilhar() {
		return valorSemMilhar;
	}

	public void setValorSemMilhar(BigDecimal valorSemMilhar) {
		this.valorSemMilhar = valorSemMilhar;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	public Produto getProdutoObjeto() {
		return produtoObjeto;
	}

	public void setProdutoObjeto(Produto produtoObjeto) {
		this.produtoObjeto = produtoObjeto;
	}
}
