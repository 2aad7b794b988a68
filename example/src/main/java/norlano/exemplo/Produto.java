/*
 * JPA entity for a product with a database-generated id, a name and a price. It is mapped through
 * its getters and aliased "produto" for XStream XML.
 */
package norlano.exemplo;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import norlano.websupport.entity.BaseEntity;

/**
 * Produto do exemplo.
 */
@SuppressWarnings("serial")
@Entity
@XStreamAlias("produto")
public class Produto extends BaseEntity {

	private Integer id;
	private String nome;
	/**
	 * BigDecimal keeps the price exact, and other code compares it with compareTo.
	 */
	private BigDecimal preco;

	/**
	 * Identity generation: the id stays null until the insert assigns it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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
