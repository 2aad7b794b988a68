/*
 * Mirrors one usuario element of the corporate XML read by ColaboradorService and turns it into a
 * Colaborador. Conversion copies most fields and derives others: indAtivo becomes ativo,
 * tipoUsuario becomes gestor, the e-mail yields login and the name is re-decoded. localTrabalho
 * and orgao are not copied; the service resolves localTrabalho itself and passes the results to
 * the overloads that attach the unit and workplace.
 */
package norlano.websupport.service.corporativo;

import norlano.websupport.exception.BusinessException;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/** Informações de Colaborador disponibilizadas pela base comum. */
@XStreamAlias("usuario")
class ColaboradorDTO implements Serializable {

	private String codOrgao;
	private String cpf;
	private String dataCadastro;
	private String email;
	private String indAtivo;
	/**
	 * The service left-pads this to three digits before the workplace lookup, so 7 becomes "007".
	 */
	private Integer localTrabalho;
	private Integer matricula;
	private String nome;
	private Integer telefone;
	/**
	 * Only the value 1 marks a gestor during conversion; null and any other value give FALSE.
	 */
	private Integer tipoUsuario;
	private UnidadeOrganizacionalDTO orgao;
	private String cnpj;

	/**
	 * Label concatenando a matrícula e nome do colaborador.
	 *
	 * @return matricula e nome do colaborador
	 */
	public String getLabel() {
		return matricula + " - " + getNome();
	}

	public String getNome() {
		// Re-decodes from the raw field on each call, so repeated calls give the same result
		// rather than compounding the conversion.
		return converterString(nome);
	}

	public String getLogin() {
		// The domain test is a substring check anywhere in the address, and the login is
		// everything before the first "@". A null or empty e-mail, or one without that domain,
		// gives an empty string.
		return StringUtils.isNotEmpty(email) && email.contains("@corporativo.example") ? email.split("@")[0] : "";
	}

	private String converterString(final String converte) {
		// Null and empty names pass through unchanged.
		if (Strings.isNullOrEmpty(converte)) {
			return converte;
		}
		try {
			// Encoding to ISO-8859-1 turns each character into one byte, and those bytes are then
			// read as UTF-8, so the pair "Ã©" (bytes C3 A9) becomes "é". Characters outside
			// ISO-8859-1 become "?" first.
			return new String(converte.getBytes("ISO-8859-1"), "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new BusinessException(e.toString());
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(matricula);
	}

	@Override
	public boolean equals(final Object colab) {
		return colab instanceof ColaboradorDTO && Objects.equals(matricula, ((ColaboradorDTO) colab).matricula);
	}

	public Colaborador converterParaColaboradorCorporativo() {
		final Colaborador corporativo = new Colaborador();
		corporativo.setMatricula(matricula);
		// Exact match on "S", so lowercase "s" or null counts as inactive.
		corporativo.setAtivo("S".equals(indAtivo) ? Boolean.TRUE : Boolean.FALSE);
		corporativo.setCnpj(cnpj);
		corporativo.setCpf(cpf);
		corporativo.setDataCadastro(dataCadastro);
		corporativo.setEmail(email);
		corporativo.setNome(getNome());
		corporativo.setTelefone(telefone);
		corporativo.setLogin(getLogin());
		// Comparing from the constant side avoids unboxing a null tipoUsuario.
		corporativo.setGestor(Integer.valueOf(1).equals(tipoUsuario));
		corporativo.setCodigoUnidadeOrganizacional(codOrgao);
		return corporativo;
	}

	/**
	 * Converte os dados carregados de Colaborador corporativo para Colaborador enriquecido.
	 *
	 * @param uo UnidadeOrganizacional
	 * @return Colaborador
	 */
	public Colaborador converterParaColaboradorCorporativo(final UnidadeOrganizacional uo) {
		final Colaborador corporativo = converterParaColaboradorCorporativo();
		corporativo.setUnidadeOrganizacional(uo);
		return corporativo;
	}

	/**
	 * Converte os dados carregados de Colaborador corporativo para Colaborador enriquecido.
	 *
	 * @param uo UnidadeOrganizacional
	 * @param localDeTrabalho LocalDeTrabalho
	 * @return Colaborador
	 */
	public Colaborador converterParaColaboradorCorporativo(final UnidadeOrganizacional uo,
			final LocalDeTrabalho localDeTrabalho) {
		// The service's cache load uses this overload and then sets cargo itself, since this
		// conversion never fills it.
		final Colaborador corporativo = converterParaColaboradorCorporativo();
		corporativo.setUnidadeOrganizacional(uo);
		corporativo.setLocalDeTrabalho(localDeTrabalho);
		return corporativo;
	}

	public String getCodOrgao() {
		return codOrgao;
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

	public String getIndAtivo() {
		return indAtivo;
	}

	public Integer getLocalTrabalho() {
		return localTrabalho;
	}

	public Integer getMatricula() {
		return matricula;
	}

	public Integer getTelefone() {
		return telefone;
	}

	public Integer getTipoUsuario() {
		return tipoUsuario;
	}

	public UnidadeOrganizacionalDTO getOrgao() {
		return orgao;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCodOrgao(final String codOrgao) {
		this.codOrgao = codOrgao;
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

	public void setIndAtivo(final String indAtivo) {
		this.indAtivo = indAtivo;
	}

	public void setLocalTrabalho(final Integer localTrabalho) {
		this.localTrabalho = localTrabalho;
	}

	public void setMatricula(final Integer matricula) {
		this.matricula = matricula;
	}

	public void setNome(final String nome) {
		this.nome = nome;
	}

	public void setTelefone(final Integer telefone) {
		this.telefone = telefone;
	}

	public void setTipoUsuario(final Integer tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public void setOrgao(final UnidadeOrganizacionalDTO orgao) {
		this.orgao = orgao;
	}

	public void setCnpj(final String cnpj) {
		this.cnpj = cnpj;
	}
}
