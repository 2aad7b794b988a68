/*
 * After each restore-view phase, takes the back-button stack and the parameter list out of the
 * flash and puts them into the restored view's view map. They then stay available for postbacks on
 * that view instead of only for the next request.
 */
package norlano.websupport.web.jsf.backbutton;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class BackButtonPhaseListener implements PhaseListener {

	public static final String BACK_BUTTON_STACK_KEY = "BackButtonStack";
	public static final String BACK_BUTTON_PARAMS_KEY = "BackButtonParams";
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterPhase(PhaseEvent phaseEvent) {
		FacesContext context = phaseEvent.getFacesContext();
		List<BackButton> backButtonStack = (List<BackButton>) context.getExternalContext().getFlash().get(BACK_BUTTON_STACK_KEY);
		// The entry is removed from the flash even when it is null, so each flash entry is
		// consumed once; a null leaves any earlier view-map value in place.
		context.getExternalContext().getFlash().remove(BACK_BUTTON_STACK_KEY);
		if(backButtonStack != null) {
			context.getViewRoot().getViewMap().put(BACK_BUTTON_STACK_KEY, backButtonStack);
		}
		List<Object> backButtonParams = (List<Object>) context.getExternalContext().getFlash().get(BACK_BUTTON_PARAMS_KEY);
		context.getExternalContext().getFlash().remove(BACK_BUTTON_PARAMS_KEY);
		if(backButtonParams != null) {
			context.getViewRoot().getViewMap().put(BACK_BUTTON_PARAMS_KEY, backButtonParams);
		}
	}

	@Override
	public void beforePhase(PhaseEvent phaseEvent) {

	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RESTORE_VIEW;
	}
}
