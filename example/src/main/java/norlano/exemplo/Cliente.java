/*
 * JPA entity for a customer with a database-generated id, a name and a city, mapped through its
 * getters. Hibernate Search indexes it with the class-level "fonetico" analyzer: the standard
 * tokenizer, then the MetaphoneBR filter, then lower-casing. Queries are compared against that
 * processed form, not the raw text.
 */
package norlano.exemplo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.hibernate.search.annotations.Analyzer;
import org.hibernate.search.annotations.AnalyzerDef;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.TokenFilterDef;
import org.hibernate.search.annotations.TokenizerDef;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import norlano.websupport.entity.BaseEntity;
import norlano.websupport.lucene.MetaphoneBRFilterFactory;

/**
 * Cliente do exemplo, indexado pelo Hibernate Search para a superbusca: nome e cidade são
 * guardados no índice pela forma fonética (MetaphoneBR), em minúsculas, como as palavras que o
 * filtro deixa como estão.
 */
@SuppressWarnings("serial")
@Entity
@Indexed
@AnalyzerDef(name = "fonetico", tokenizer = @TokenizerDef(factory = StandardTokenizerFactory.class), filters = {
		@TokenFilterDef(factory = MetaphoneBRFilterFactory.class), @TokenFilterDef(factory = LowerCaseFilterFactory.class) })
@Analyzer(definition = "fonetico")
@XStreamAlias("cliente")
public class Cliente extends BaseEntity {

	private Integer id;
	private String nome;
	private String cidade;

	// The annotations sit on the getter, so JPA uses property access. The identity column assigns
	// the id on insert, so it is null until the entity is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	// Indexed through the "fonetico" analyzer. The superbusca query searches this field as "nome".
	@Field
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	// The second indexed field. Superbusca keyword queries search it together with nome.
	@Field
	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}
}
