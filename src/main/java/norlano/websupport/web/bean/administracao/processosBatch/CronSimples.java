/*
 * Converts between a restricted seven-field Quartz-style cron string and separate form values
 * (repeat type, month, day of month, weekday, hour, minute) that a screen can bind to. parse
 * matches the string against four fixed shapes, sets the repeat type and copies the fields in
 * through decompor; build goes the other way and formats only the fields that the current repeat
 * type uses. The private constructor fills the option lists for drop-downs, so instances come only
 * from parse. The seconds field is always 0 and the year field always "*".
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CronSimples implements Serializable {
	
	/**
	 * The four shapes differ in the day-of-month and month fields: digits and digits (yearly),
	 * digits and "*" (monthly), "?" and "*" (weekly), "*" and "*" (daily). Because of this, no
	 * string can match two patterns and the order of the checks in parse does not matter.
	 */
	private static String CRON_ANUAL = "^0 [0-9]{1,2} [0-9]{1,2} [0-9]{1,2} [0-9]{1,2} \\? \\*$";
	private static String CRON_MENSAL = "^0 [0-9]{1,2} [0-9]{1,2} [0-9]{1,2} \\* \\? \\*$";
	private static String CRON_SEMANAL = "^0 [0-9]{1,2} [0-9]{1,2} \\? \\* [0-9] \\*$";
	private static String CRON_DIARIO = "^0 [0-9]{1,2} [0-9]{1,2} \\* \\* \\? \\*$";
	
	private List<Integer> meses = new ArrayList<>();
	private List<Integer> diasMes = new ArrayList<>();
	private List<Integer> diasSemana = new ArrayList<>();
	private List<String> horas = new ArrayList<>();
	private List<String> minutos = new ArrayList<>();
	
	private static String FORMATO_TEMPO = "00";
	
	private TipoRepeticao repeticao;
	private String mes = "1";
	private String diaMes = "1";
	private String diaSemana = "1";
	private String hora = "00";
	private String minuto = "00";
	
	/**
	 * Hours and minutes are listed as two-digit strings ("00".."23", "00".."59") so they compare
	 * equal to the padded hora and minuto values.
	 */
	private CronSimples() {
		DecimalFormat df = new DecimalFormat(FORMATO_TEMPO);
		
		for (int i = 1; i <= 12; i++) this.meses.add(i);
		for (int i = 1; i <= 31; i++) this.diasMes.add(i);
		for (int i = 1; i <= 7; i++) this.diasSemana.add(i);
		for (int i = 0; i <= 23; i++) this.horas.add(df.format(i));
		for (int i = 0; i <= 59; i++) this.minutos.add(df.format(i));
	}
	
	/**
	 * A null or empty input yields a default instance with no repeat type, whose build returns
	 * null. A non-empty string that fits none of the shapes returns null. Example: "0 5 14 10 3 ?
	 * *" matches the yearly pattern and gives minuto "05", hora "14", diaMes "10", mes "3".
	 */
	public static CronSimples parse(String cron) {
		CronSimples cronSimples = new CronSimples();
		
		if (Strings.isNullOrEmpty(cron)) return cronSimples;
		
		//ANUAL
		if (cron.matches(CRON_ANUAL)) {
			cronSimples.setRepeticao(TipoRepeticao.ANUAL);
			decompor(cronSimples, cron);
			return cronSimples;
		}
		
		//MENSAL
		if (cron.matches(CRON_MENSAL)) {
			cronSimples.setRepeticao(TipoRepeticao.MENSAL);
			decompor(cronSimples, cron);
			return cronSimples;
		}
		
		//SEMANAL
		if (cron.matches(CRON_SEMANAL)) {
			cronSimples.setRepeticao(TipoRepeticao.SEMANAL);
			decompor(cronSimples, cron);
			return cronSimples;
		}
		
		//DIARIO
		if (cron.matches(CRON_DIARIO)) {
			cronSimples.setRepeticao(TipoRepeticao.DIÁRIO);
			decompor(cronSimples, cron);
			return cronSimples;
		}
		
		return null;
	}
	
	/**
	 * Fields are split on single spaces, and only indexes 1 to 5 are read. Minute and hour are
	 * zero-padded. The other three are stored unchanged, so a weekly cron leaves "?" in diaMes and
	 * a monthly one leaves "*" in mes.
	 */
	private static void decompor(CronSimples cronSimples, String cron) {
		DecimalFormat df = new DecimalFormat(FORMATO_TEMPO);
		
		String[] partes = cron.split(" ");
		
		cronSimples.setMinuto(df.format(new Integer(partes[1])));
		cronSimples.setHora(df.format(new Integer(partes[2])));
		
		cronSimples.setDiaMes(partes[3]);
		
		cronSimples.setMes(partes[4]);
		
		cronSimples.setDiaSemana(partes[5]);
	}
	
	/**
	 * Minute and hour are parsed back to ints, dropping the padding. Applying build to the earlier
	 * example "05"/"14"/"10"/"3" gives "0 5 14 10 3 ? *" again. The method returns null when
	 * repeticao is unset.
	 */
	public String build() {
		
		//QUARTZ CRON FORMAT 
		//Segundo - Min - Hora - Dia Mes - Mes - Dia Semana							
		//Campos Possíveis: "?" ou Especificações				Possiveis Especificaões: valor específico, intervalo p/ um valor, lista de valores, curings, inicio e incremento
        
		//SERÁ EXECUTADO UMA UNICA VEZ POR ANO
        if (TipoRepeticao.ANUAL.equals(repeticao)) {
        	return String.format("0 %d %d %s %s ? *", Integer.parseInt(minuto), Integer.parseInt(hora), diaMes, mes);
        }
        
      	//SERÁ EXECUTADO UMA UNICA VEZ POR MES
        if (TipoRepeticao.MENSAL.equals(repeticao)) {
        	return String.format("0 %d %d %s * ? *", Integer.parseInt(minuto), Integer.parseInt(hora), diaMes);
        }
        
      	//SERÁ EXECUTADO UMA UNICA VEZ POR SEMANA
        if (TipoRepeticao.SEMANAL.equals(repeticao)) {
        	return String.format("0 %d %d ? * %s *", Integer.parseInt(minuto), Integer.parseInt(hora), diaSemana);
        }
        
      	//SERÁ EXECUTADO UMA UNICA VEZ POR DIA
        if (TipoRepeticao.DIÁRIO.equals(repeticao)) {
        	return String.format("0 %d %d * * ? *", Integer.parseInt(minuto), Integer.parseInt(hora), diaSemana);
        }
        
        return null;
	}
	
	/**
	 * The argument is 1-based: 1 gives JANEIRO and 12 gives DEZEMBRO. A value outside 1..12 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDescricaoMes(int mes) {
		return Mes.values()[mes-1].toString();
	}
	
	/**
	 * The argument is 1-based, with 1 meaning DOMINGO and 7 meaning SÁBADO, which lines up with
	 * the weekday numbers stored in diaSemana.
	 */
	public String getDescricaoDiaSemana(int diaSemana) {
		return DiaSemana.values()[diaSemana-1].toString();
	}
	
	/**
	 * This is a substring test against the enum name. For example, with repeticao MENSAL the value
	 * "ANUAL,MENSAL" gives true.
	 */
	public boolean isRepeticao(String valores) {
		if (repeticao == null) return false;
		return valores.contains(repeticao.toString());
	}
	
	public List<Integer> getMeses() {
		return meses;
	}

	public List<Integer> getDiasMes() {
		return diasMes;
	}

	public List<Integer> getDiasSemana() {
		return diasSemana;
	}

	public List<String> getHoras() {
		return horas;
	}

	public List<String> getMinutos() {
		return minutos;
	}

	public TipoRepeticao getRepeticao() {
		return repeticao;
	}
	public String getMes() {
		return mes;
	}

	public String getDiaMes() {
		return diaMes;
	}

	public String getDiaSemana() {
		return diaSemana;
	}

	public String getHora() {
		return hora;
	}

	public String getMinuto() {
		return minuto;
	}
	
	public void setMeses(List<Integer> meses) {
		this.meses = meses;
	}

	public void setDiasMes(List<Integer> diasMes) {
		this.diasMes = diasMes;
	}

	public void setDiasSemana(List<Integer> diasSemana) {
		this.diasSemana = diasSemana;
	}

	public void setHoras(List<String> horas) {
		this.horas = horas;
	}

	public void setMinutos(List<String> minutos) {
		this.minutos = minutos;
	}

	public void setRepeticao(TipoRepeticao repeticao) {
		this.repeticao = repeticao;
	}

	public void setMes(String mes) {
		this.mes = mes;
	}

	public void setDiaMes(String diaMes) {
		this.diaMes = diaMes;
	}

	public void setDiaSemana(String diaSemana) {
		this.diaSemana = diaSemana;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public void setMinuto(String minuto) {
		this.minuto = minuto;
	}

	public static enum TipoRepeticao {ANUAL, MENSAL, SEMANAL, DIÁRIO};
	public static enum Mes {JANEIRO, FEVEREIRO, MARÇO, ABRIL, MAIO, JUNHO, JULHO, AGOSTO, SETEMBRO, OUTUBRO, NOVEMBRO, DEZEMBRO};
	public static enum DiaSemana {DOMINGO, SEGUNDA, TERÇA, QUARTA, QUINTA, SEXTA, SÁBADO};
}
