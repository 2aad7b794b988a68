package norlano.websupport.web.jsf;

import java.util.Locale;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class LocalePhaseListener implements PhaseListener {

	@Override
	public void afterPhase(PhaseEvent phaseEvent) {
		FacesContext context = phaseEvent.getFacesContext();
		// Sets Brazilian Portuguese on the view as soon as it is restored or created, so the first
		// render and the conversions of a postback use it, whatever locale the request carried. A
		// view that could not be restored has no root.
		if (context.getViewRoot() != null) {
			context.getViewRoot().setLocale(new Locale("pt", "BR"));
		}
	}

	@Override
	public void beforePhase(PhaseEvent event) {
	}

	@Override
	public PhaseId getPhaseId() {
		return PhaseId.RESTORE_VIEW;
	}
}
