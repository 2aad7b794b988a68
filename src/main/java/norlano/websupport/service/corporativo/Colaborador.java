/*
 * Holds one employee record built by ColaboradorDTO's conversion and cached by ColaboradorService,
 * which searches it by matricula, CPF, name, unit code and ativo. Identity rests on matricula
 * alone, and the two rich objects are attached after the flat fields are copied.
 */
package norlano.websupport.service.corporativo;

import java.io.Serializable;
import java.util.Objects;

/** Informações de Colaborador disponibilizadas pela base comum e que implementa regras de negócio. */
public class Colaborador implements Serializable {

	public static final long serialVersionUID = 1L;

	private Integer matricula;
	private String cpf;
	private String dataCadastro;
	private String email;
	/**
	 * Filled from the DTO's indAtivo: only "S" yields TRUE, and any other value, including null,
	 * yields FALSE. The service's status filters compare against this field with equals.
	 */
	private Boolean ativo;
	private String nome;
	private Integer telefone;
	private String cnpj;
	/**
	 * Raw unit code kept next to unidadeOrganizacional; nothing here keeps the two in agreement,
	 * and the service's unit search matches on this string.
	 */
	private String codigoUnidadeOrganizacional;
	private String cargo;
	/**
	 * Local part of a corporate e-mail, or an empty string when the DTO finds no matching domain.
	 */
	private String login;
	private Boolean gestor;

	// Propriedades ricas, carregadas dos serviços de Unidade Organizacional e de Local de Trabalho:
	private UnidadeOrganizacional unidadeOrganizacional;
	private LocalDeTrabalho localDeTrabalho;

	/**
	 * Label concatenando a matrícula e nome do colaborador.
	 *
	 * @return matricula e nome do colaborador
	 */
	public String getLabel() {
		// A null matricula or nome prints as "null"; matricula 123 with nome "ABC" yields "123 -
		// ABC".
		return matricula + " - " + getNome();
	}

	/**
	 * Returns the wrapper, so a caller that unboxes an unset gestor gets a NullPointerException;
	 * records built by the DTO always carry TRUE or FALSE.
	 */
	public Boolean isGestor() {
		return gestor;
	}

	@Override
	public int hashCode() {
		// Hashes only matricula so it agrees with equals; every record with a null matricula
		// shares one hash.
		return Objects.hash(matricula);
	}

	@Override
	public boolean equals(final Object obj) {
		// A null argument fails instanceof and returns false; two records with equal matricula are
		// equal whatever their other fields hold.
		if (obj instanceof Colaborador) {
			final Colaborador other = (Colaborador) obj;
			return Objects.equals(matricula, other.matricula);
		}
		return false;
	}

	public Integer getMatricula() {
		return matricula;
	}

	public String getCpf() {
		return cpf;
	}

	public String getDataCadastro() {
		return dataCadastro;
	}

	public String getEmail() {
		return email;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public String getNome() {
		return nome;
	}

	public Integer getTelefone() {
		return telefone;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getCodigoUnidadeOrganizacional() {
		return codigoUnidadeOrganizacional;
	}

	public String getCargo() {
		return cargo;
	}

	public String getLogin() {
		return login;
	}

	public Boolean getGestor() {
		return gestor;
	}

	public UnidadeOrganizacional getUnidadeOrganizacional() {
		return unidadeOrganizacional;
	}

	public LocalDeTrabalho getLocalDeTrabalho() {
		return localDeTrabalho;
	}

	public void setMatricula(final Integer matricula) {
		this.matricula = matricula;
	}

	public void setCpf(final String cpf) {
		this.cpf = cpf;
	}

	public void setDataCadastro(final String dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setAtivo(final Boolean ativo) {
		this.ativo = ativo;
	}

	public void setNome(final String nome) {
		this.nome = nome;
	}

	public void setTelefone(final Integer telefone) {
		this.telefone = telefone;
	}

	public void setCnpj(final String cnpj) {
		this.cnpj = cnpj;
	}

	public void setCodigoUnidadeOrganizacional(final String codigoUnidadeOrganizacional) {
		this.codigoUnidadeOrganizacional = codigoUnidadeOrganizacional;
	}

	public void setCargo(final String cargo) {
		this.cargo = cargo;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public void setGestor(final Boolean gestor) {
		this.gestor = gestor;
	}

	public void setUnidadeOrganizacional(final UnidadeOrganizacional unidadeOrganizacional) {
		this.unidadeOrganizacional = unidadeOrganizacional;
	}

	public void setLocalDeTrabalho(final LocalDeTrabalho localDeTrabalho) {
		this.localDeTrabalho = localDeTrabalho;
	}

	@Override
	public String toString() {
		// Includes CPF, e-mail and the nested objects' own toString output; the service writes
		// this to the debug log for each loaded record.
		return "Colaborador(matricula=" + getMatricula() + ", cpf=" + getCpf() + ", dataCadastro=" + getDataCadastro()
				+ ", email=" + getEmail() + ", ativo=" + getAtivo() + ", nome=" + getNome() + ", telefone="
				+ getTelefone() + ", cnpj=" + getCnpj() + ", codigoUnidadeOrganizacional=" + getCodigoUnidadeOrganizacional()
				+ ", cargo=" + getCargo() + ", login=" + getLogin() + ", gestor=" + getGestor() + ", unidadeOrganizacional="
				+ getUnidadeOrganizacional() + ", localDeTrabalho=" + getLocalDeTrabalho() + ")";
	}
}
