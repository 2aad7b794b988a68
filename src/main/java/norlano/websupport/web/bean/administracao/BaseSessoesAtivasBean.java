/*
 * Lists the HTTP sessions held by SessionListener for an administration page, turning each into a
 * SessaoAtivaVO with its user, its dates, and durations in seconds. The list is built once by
 * getSessoesVO and then cached in the bean, and getUltimaCriacao derives the newest creation date
 * from that same list.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.web.bean.BaseBean;
import norlano.websupport.web.servlet.SessionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

public class BaseSessoesAtivasBean extends BaseBean {

	/**
	 * Stays null until the first getSessoesVO call. After that the same list is returned, so
	 * sessions created or ended later are not reflected by this bean instance.
	 */
	List<SessaoAtivaVO> sessoesAtivas = null;

	public List<SessaoAtivaVO> getSessoesVO() {
		if (sessoesAtivas != null) {
			return sessoesAtivas;
		}
		sessoesAtivas = new ArrayList<SessaoAtivaVO>();
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		Set<HttpSession> webSessions = SessionListener.getSessions();
		// Iteration holds the set's lock, so any writer that locks the same set waits until the
		// loop ends.
		synchronized (webSessions) {
			Iterator<HttpSession> it = webSessions.iterator();
			while (it.hasNext()) {
				HttpSession webSession = it.next();
				// Resets cal to the common "now" because the calculation below moves it forward to
				// the expiry time.
				cal.setTime(now);
				SessaoAtivaVO vo = new SessaoAtivaVO();

				// Attribute name under which Spring Security stores the SecurityContext in the
				// HTTP session.
				Object securityContext = webSession.getAttribute("SPRING_SECURITY_CONTEXT");
				if ((securityContext != null) && (securityContext instanceof SecurityContext)) {
					Authentication auth = ((SecurityContext) securityContext).getAuthentication();

					String username = norlano.websupport.security.SecurityContext.getUsername(auth);
					if ((username == null) || "".equals(username)) {
						username = "Anônimo";
					}
					vo.setUsuario(username);
				} else {
					vo.setUsuario("Não autenticado");
				}

				vo.setDataCriacao(new Date(webSession.getCreationTime()));
				long lastAccess = webSession.getLastAccessedTime();
				// A zero last-access time falls back to the creation time, so inactivity then
				// equals the session's whole duration.
				if (lastAccess == 0) {
					lastAccess = webSession.getCreationTime();
				}
				vo.setDataUltimoAcesso(new Date(lastAccess));

				// Whole seconds, truncated: a session created 90,500 ms before now gives 90.
				int duracao = (int) ((cal.getTimeInMillis() - webSession.getCreationTime()) / 1000);
				int inatividade = (int) ((cal.getTimeInMillis() - lastAccess) / 1000);
				vo.setDuracao(duracao);
				vo.setInatividade(inatividade);
				cal.setTime(vo.getDataUltimoAcesso());
				cal.add(Calendar.SECOND, webSession.getMaxInactiveInterval());
				// Remaining seconds before timeout, e.g. 1800 - 600 = 1200; it goes negative once
				// inactivity exceeds the interval.
				vo.setExpiraEm(webSession.getMaxInactiveInterval() - inatividade);
				vo.setDataExpiracao(cal.getTime());
				sessoesAtivas.add(vo);
			}
		}
		return sessoesAtivas;
	}

	/**
	 * Returns the latest creation date among the listed sessions, or null when there are none.
	 */
	public Date getUltimaCriacao() {
		Date data = null;
		for (SessaoAtivaVO vo : getSessoesVO()) {
			if (data == null) {
				data = vo.getDataCriacao();
			}
			if ((data != null) && (vo.getDataCriacao() != null) && vo.getDataCriacao().after(data)) {
				data = vo.getDataCriacao();
			}
		}
		return data;
	}

	public static class SessaoAtivaVO implements Serializable {

		private String usuario;
		private Date dataCriacao;
		private Date dataUltimoAcesso;
		private Date dataExpiracao;
		private int inatividade;
		private int duracao;
		private int expiraEm;

		public String getUsuario() {
			return usuario;
		}

		public Date getDataCriacao() {
			return dataCriacao;
		}

		public Date getDataUltimoAcesso() {
			return dataUltimoAcesso;
		}

		public Date getDataExpiracao() {
			return dataExpiracao;
		}

		public int getInatividade() {
			return inatividade;
		}

		public int getDuracao() {
			return duracao;
		}

		public int getExpiraEm() {
			return expiraEm;
		}

		public void setUsuario(String usuario) {
			this.usuario = usuario;
		}

		public void setDataCriacao(Date dataCriacao) {
			this.dataCriacao = dataCriacao;
		}

		public void setDataUltimoAcesso(Date dataUltimoAcesso) {
			this.dataUltimoAcesso = dataUltimoAcesso;
		}

		public void setDataExpiracao(Date dataExpiracao) {
			this.dataExpiracao = dataExpiracao;
		}

		public void setInatividade(int inatividade) {
			this.inatividade = inatividade;
		}

		public void setDuracao(int duracao) {
			this.duracao = duracao;
		}

		public void setExpiraEm(int expiraEm) {
			this.expiraEm = expiraEm;
		}
	}
}
