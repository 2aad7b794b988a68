package norlano.websupport.web.jsf.component.inputnumber;

import org.primefaces.component.inputtext.InputText;

/**
 * InputText numérico desenhado pelo InputNumberRenderer. casas é o número de casas decimais
 * (sem casas, só dígitos são aceitos); milhar false tira o separador de milhar.
 */
public class InputNumber extends InputText {

	public static final String DEFAULT_RENDERER = "norlano.websupport.web.jsf.component.InputNumberRenderer";

	enum PropertyKeys {
		casas,
		milhar;
		String toString;
		
		PropertyKeys (String toString) {
			this.toString = toString;
		}
		
		PropertyKeys() {	}
		
		@Override 
		public String toString() {
			return ((this.toString != null) ? this.toString : super.toString());
		} 
	}

	public InputNumber() {
		setRendererType(DEFAULT_RENDERER);
	}

	public Integer getCasas() {
		return (Integer) getStateHelper().eval(PropertyKeys.casas);
	}
	
	public void setCasas(Integer value) {
		getStateHelper().put(PropertyKeys.casas, value);
	}

	public Boolean getMilhar() {
		return (Boolean) getStateHelper().eval(PropertyKeys.milhar);
	}
	
	public void setMilhar(Boolean value) {
		getStateHelper().put(PropertyKeys.milhar, value);
	}
}
