/*
 * Before each render, stores the current PrimeFaces RequestContext in the FacesContext attributes
 * under its class name unless one is already there, so code reading those attributes finds it.
 */
package norlano.websupport.web.jsf;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.primefaces.context.RequestContext;

public class PrimefacesWFPhaseListener implements PhaseListener {

	public void afterPhase(PhaseEvent phaseEvent) {
	}

	public void beforePhase(PhaseEvent phaseEvent) {
		FacesContext context = phaseEvent.getFacesContext();
		if (context.getAttributes().get("org.primefaces.context.RequestContext") == null)
			context.getAttributes().put("org.primefaces.context.RequestContext", RequestContext.getCurrentInstance());
	}

	public PhaseId getPhaseId() {
		return PhaseId.RENDER_RESPONSE;
	}

}
