/*
 * Turns an organizational unit code into a job-title label and filters units down to the top
 * level, in both cases by checking whether the code ends in a given run of zeros. Codes starting
 * with "1" can only yield Presidente, Assessor or Coordenador, while any other first digit yields
 * Diretor, Superintendente, Gerente or Coordenador. All zero runs come from retornarZero, sized by
 * the three count constants.
 */
package norlano.websupport.service.portal;

import norlano.websupport.service.corporativo.UnidadeOrganizacional;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilizada para tratar os códigos das unidade organizacionais.
 */
public class DepartamentoUtil
{
	private static final String PRESIDENTE = "Presidente";
	private static final String DIRETORIA = "Diretor";
	private static final String SUPERINTENDENTE = "Superintendente";
	private static final String ASSESSORIA = "Assessor";
	private static final String GERENCIA = "Gerente";
	private static final String COORDENADORIA = "Coordenador";
	
	/**
	 * How many trailing zeros mark each level: after position 1, 3 or 5 respectively, so a code at
	 * any of these levels is 11 characters long.
	 */
	private static final Integer NUMERO_ZERO_PRESIDENTE_DIRETOR = 10;
	private static final Integer NUMERO_ZERO_ASSESSORIA_SUPERINTENDENTE = 8;
	private static final Integer NUMERO_ZERO_CORDENADORIA_GERENCIA = 6;
	
	/**
	 * Metodo que retorna o Cargo de acordo com o departamento do colaborador.
	 */
	public static String retornarCargo(String codigo) 
	{
		String texto = "";
		
		// Throws StringIndexOutOfBoundsException for an empty code and NullPointerException for
		// null. Example "12300000000": substring(1) is not ten zeros, but substring(3) is eight,
		// so the result is Assessor.
		if(codigo.substring(0, 1).equals("1"))
		{
			if(codigo.substring(1, codigo.length()).equals(retornarZero(NUMERO_ZERO_PRESIDENTE_DIRETOR)))
			{
				texto = PRESIDENTE;
			}
			else if(codigo.substring(3, codigo.length()).equals(retornarZero(NUMERO_ZERO_ASSESSORIA_SUPERINTENDENTE)))
			{
				texto = ASSESSORIA;
			}
			else
			{
				texto = COORDENADORIA;
			}
		}
		else
		{
			// Example "21234000000": neither the ten-zero nor the eight-zero test matches, but
			// substring(5) is "000000", so the result is Gerente. Codes that match none of the
			// tests fall through to Coordenador.
			if(codigo.substring(1, codigo.length()).equals(retornarZero(NUMERO_ZERO_PRESIDENTE_DIRETOR)))
			{
				texto = DIRETORIA;
			}
			else if(codigo.substring(3, codigo.length()).equals(retornarZero(NUMERO_ZERO_ASSESSORIA_SUPERINTENDENTE)))
			{
				texto = SUPERINTENDENTE;
			}
			else if(codigo.substring(5, codigo.length()).equals(retornarZero(NUMERO_ZERO_CORDENADORIA_GERENCIA)))
			{
				texto = GERENCIA;
			}
			else
			{
				texto = COORDENADORIA;
			}
		}
		
		return texto;
		
	}
	
	/**
	 * Keeps, in input order, every unit whose code is any first character followed by exactly ten
	 * zeros. Both branches apply the same test, so the first digit does not change the outcome.
	 */
	public static List<UnidadeOrganizacional> retornaDiretoriaPresidencia(List<UnidadeOrganizacional> entrada)
	{
		List<UnidadeOrganizacional> retorno = new ArrayList<>();
		for(UnidadeOrganizacional uo : entrada){
			if(uo.getCodigo().substring(0, 1).equals("1")){
				if(uo.getCodigo().substring(1, uo.getCodigo().length()).equals(retornarZero(NUMERO_ZERO_PRESIDENTE_DIRETOR))){
					retorno.add(uo);
				}
			}else{
				if(uo.getCodigo().substring(1, uo.getCodigo().length()).equals(retornarZero(NUMERO_ZERO_PRESIDENTE_DIRETOR))){
					retorno.add(uo);
				}
			}
		}
		return retorno;
	}
	
	
	/**
	 * Builds a string of qtd "0" characters; zero or a negative count gives "".
	 */
	private static String retornarZero(int qtd) 
	{
		String zero = "";
		
		for (int i = 0; i < qtd; i++) 
		{
			zero += "0";
		}
		
		return zero;
	}
	
}
