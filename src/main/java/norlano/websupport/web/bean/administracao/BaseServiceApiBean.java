/*
 * Builds a browsable catalogue of the public methods of every Spring bean of type BaseService by
 * reading each service's compiled class file with the BCEL parser bundled in AspectJ. Parameter
 * names come from the class file's local variable table, and optional description text comes from
 * per-method resources under /META-INF/apidocs. iniciar fills two maps that share the same sorted
 * method lists: one grouped by first letter and then by bean name, and one keyed by bean name
 * alone. getMapPorServico picks between them using filtro. It therefore needs iniciar to have run,
 * or it returns null or fails on the unset maps.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.SpringContext;
import norlano.websupport.service.BaseService;
import norlano.websupport.web.bean.BaseBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javassist.Modifier;

import org.apache.commons.io.IOUtils;
import org.aspectj.apache.bcel.classfile.ClassParser;
import org.aspectj.apache.bcel.classfile.JavaClass;
import org.aspectj.apache.bcel.classfile.Method;

public class BaseServiceApiBean extends BaseBean {

	/**
	 * Selects what getMapPorServico returns: null returns null, "*" returns every service, and any
	 * other value is looked up as an uppercase first-letter key.
	 */
	private String filtro;
	/**
	 * Maps an uppercase first letter to a map from bean name to sorted methods; TreeMap keeps
	 * letters and names in alphabetical order.
	 */
	private Map<String, Map<String, List<ServiceReportDTO>>> mapPorServicoLetra;
	/**
	 * Holds the same list instances as mapPorServicoLetra, keyed only by bean name.
	 */
	private Map<String, List<ServiceReportDTO>> mapPorServico;

	/**
	 * Rebuilds both maps from scratch on each call. Keys are the bean names from getBeansOfType,
	 * not class names.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void iniciar() {

		try {
			mapPorServicoLetra = new TreeMap<String, Map<String,List<ServiceReportDTO>>>();
			mapPorServico = new TreeMap<String, List<ServiceReportDTO>>();
			Map<String, BaseService> services = SpringContext.getContext().getBeansOfType(BaseService.class);

			for (String className : services.keySet()) {
				BaseService serviceInstance = services.get(className);
				Class<BaseService> clazz = ((Class<BaseService>) serviceInstance.getClass());
				// A CGLIB proxy is a subclass generated at runtime with no class file of its own,
				// so the real service class is its superclass.
				if (clazz.getCanonicalName().contains("CGLIB")) {
					clazz = ((Class<BaseService>) clazz.getSuperclass());
				}
				// Turns a class name into a classpath resource path, e.g. a.b.Servico becomes
				// /a/b/Servico.class.
				String classPath = "/" + clazz.getName().replace(".", "/") + ".class";

				URL url = this.getClass().getResource(classPath);
				// Only classes that are not packaged inside a jar are parsed. Services found in a
				// jar, or whose class file is not found, are left out of the report.
				if ((url != null) && !url.toString().contains("jar!")) {
					ClassParser parser = new ClassParser(this.getClass().getResourceAsStream(classPath), "");
					JavaClass jc = parser.parse();

					List<ServiceReportDTO> metodos = new ArrayList<ServiceReportDTO>();

					for (Method m : jc.getMethods()) {
						// Leaves out constructors, getTipoEntidade and non-public methods; public
						// static methods are kept. javassist's Modifier uses the same flag bits as
						// class-file access flags.
						if (!m.getName().equals("<init>") && !m.getName().equals("getTipoEntidade") && Modifier.isPublic(m.getModifiers())) {
							try {
								ServiceReportDTO dto = new ServiceReportDTO();
								dto.setClassName(className);
								dto.setMethodName(m.getName());
								dto.setMethodReturn(getSimpleName(m.getReturnType().toString()));
								dto.setMethodParams(getParams(m));
								// Produces, for example, "List <b>buscar</b>(String nome)" for
								// display as HTML.
								dto.setMethodHtmlSignature(dto.getMethodReturn() + " <b>" + dto.getMethodName() + "</b>(" +
										dto.getMethodParams() + ")");
								dto.setMethodComments(getComments(clazz, m));
								metodos.add(dto);
							} catch (PossibleGenericMethodInjectedByJVM e) {
								// metodo sem nomes de parametros (gerado pelo compilador): ignorado
							}
						}
					}

					if (metodos.size() > 0) {
						// Sorts with ServiceReportDTO.compareTo, so overloads of the same name end
						// up ordered by their parameter text.
						Collections.sort(metodos);
						// For example, bean "usuarioService" is filed under "U", so filtro must be
						// an uppercase letter to match.
						String letra = className.substring(0, 1).toUpperCase();
						Map<String, List<ServiceReportDTO>> map = mapPorServicoLetra.get(letra);
						if (map == null) {
							map = new TreeMap<String, List<ServiceReportDTO>>();
							mapPorServicoLetra.put(letra, map);
						}
						map.put(className, metodos);
						mapPorServico.put(className, metodos);
					}

				}
			}

		} catch (IOException e) {
			// The maps were already replaced at the start, so a parse failure leaves them partly
			// filled.
			throw new RuntimeException(e);
		}

	}

	public String getFiltro() {
		return filtro;
	}

	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}

	public Map<String, List<ServiceReportDTO>> getMapPorServico() {
		if (filtro == null) {
			return null;
		}
		if (filtro.equals("*")) {
			return mapPorServico;
		} else {
			// Returns null when no service starts with that letter.
			return mapPorServicoLetra.get(filtro);
		}
	}

	public Map<String, Map<String, List<ServiceReportDTO>>> getMapPorServicoLetra() {
		return mapPorServicoLetra;
	}

	/**
	 * Builds text such as "String nome, long id" from the argument types and the local variable
	 * table, throwing PossibleGenericMethodInjectedByJVM when a name is missing.
	 */
	private String getParams(Method m) {
		StringBuffer paramsSb = new StringBuffer();
		int qtd = m.getArgumentTypes().length;
		// Slot 0 holds "this" unless the method is static, and long and double take two slots.
		int slot = m.isStatic() ? 0 : 1;
		for (int j = 0; j < qtd; j++) {
			paramsSb.append(getSimpleName(m.getArgumentTypes()[j].toString()));
			// A missing entry throws, and iniciar then leaves the method out.
			if (m.getLocalVariableTable().getLocalVariable(slot) == null) {
				throw new PossibleGenericMethodInjectedByJVM();
			}
			paramsSb.append(" " + m.getLocalVariableTable().getLocalVariable(slot).getName());
			// Moves to the next argument's slot. For an instance method (int a, long b, String c),
			// the slots are 1, 2 and 4.
			slot += m.getArgumentTypes()[j].getSize();
			if (j < qtd - 1) {
				paramsSb.append(", ");
			}
		}
		return paramsSb.toString();
	}

	private String getSimpleName(String nomeTipo) {
		// Keeps the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
		// string is kept, e.g. "int" stays "int".
		return nomeTipo.substring(nomeTipo.lastIndexOf(".") + 1);
	}

	private String getComments(Class<?> clazz, Method m) {
		// The file name uses only the class and method name, e.g.
		// /META-INF/apidocs/a.b.Servico.salvar.txt, so all overloads share one text. A missing
		// resource yields null.
		InputStream is = getClass()
			.getResourceAsStream("/META-INF/apidocs/" + clazz.getCanonicalName() + "." + m.getName() + ".txt");
		if (is == null) {
			return null;
		} else {
			try {
				// Decoded with the platform default charset, not a fixed one.
				return IOUtils.toString(is, Charset.defaultCharset());
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
	}

	/**
	 * One row of the report. It orders by bean name, then method name, then parameter text.
	 */
	public static class ServiceReportDTO implements Comparable<ServiceReportDTO> {

		private String className;
		private String methodName;
		private String methodParams;
		private String methodReturn;
		private String methodComments;
		private String methodHtmlSignature;

		@Override
		public int compareTo(ServiceReportDTO o) {
			int c = this.className.compareTo(o.getClassName());
			if (c != 0) {
				return c;
			}
			c = this.methodName.compareTo(o.getMethodName());
			if (c != 0) {
				return c;
			}
			return this.methodParams.compareTo(o.getMethodParams());
		}

		public String getClassName() {
			return className;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getMethodParams() {
			return methodParams;
		}

		public String getMethodReturn() {
			return methodReturn;
		}

		public String getMethodComments() {
			return methodComments;
		}

		public String getMethodHtmlSignature() {
			return methodHtmlSignature;
		}

		// SETTERs

		public void setClassName(String className) {
			this.className = className;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public void setMethodParams(String methodParams) {
			this.methodParams = methodParams;
		}

		public void setMethodReturn(String methodReturn) {
			this.methodReturn = methodReturn;
		}

		public void setMethodComments(String methodComments) {
			this.methodComments = methodComments;
		}

		public void setMethodHtmlSignature(String methodHtmlSignature) {
			this.methodHtmlSignature = methodHtmlSignature;
		}

	}

	/**
	 * Unchecked marker thrown by getParams and caught in iniciar to skip just that one method.
	 */
	private static class PossibleGenericMethodInjectedByJVM extends RuntimeException {}
}
