import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.Tag;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Doclet para gerar arquivos de textos contendo os comentários de todas as 
 * classes, métodos e parâmetros.
 */
public class CommentsDoclet {

	/**
	 * Ponto de entrada do Javadoc.
	 * 
	 * Para executar, construir o projeto, gerar o .jar e executar o seguinte 
	 * comando:
	 * 
	 * javadoc -doclet CommentsDoclet -cp &lt;jar do doclet&gt; -public -package Fonte.java
	 * 
	 * onde Fonte.java é o arquivo-fonte a ser comentado, ou uma pasta contendo
	 * todos os fontes.
	 * 
	 * Os arquivos de comentários serão gerados na pasta de execução,
	 * representando o nome de cada classe-fonte.
	 * 
	 * @throws IOException 
	 */
	@SuppressWarnings("unused")
	public static boolean start(RootDoc root) throws IOException {

		// Each class, field, method, parameter and return comment becomes its own file, named
		// after the qualified name plus ".txt", in the directory javadoc runs from.
		for (ClassDoc clazz : root.classes()) {
			print(clazz.qualifiedName(), clazz.commentText());

			// campos
			for (FieldDoc field : clazz.fields(false)) {
				print(field.qualifiedName(), field.commentText());
			}

			// metodos
			for (MethodDoc method : clazz.methods(false)) {
				print(method.qualifiedName(), method.commentText());

				// Parameter and return files are written only for methods with a main comment;
				// @param or @return tags on a method without one produce no files.
				if (method.commentText() != null && method.commentText().length() > 0) {

					// param
					for (ParamTag param : method.paramTags()) {
						print(method.qualifiedName() + "@" + param.parameterName(), param.parameterComment());
					}

					// return
					for (Tag ret : method.tags("return")) {
						if (ret.text() != null && ret.text().length() > 0) {
							print(method.qualifiedName() + "@return", ret.text());							
						}
					}
				}
			}
		}

		return true;

	}
	
	private static void print(String name, String text) throws IOException {
		// Null or empty text writes nothing, so undocumented elements leave no file.
		if (text != null && text.length() > 0) {
			// FileWriter replaces any existing file, so overloaded methods, which share a
			// qualified name, write to the same file and the last one processed remains.
			new FileWriter(name + ".txt").append(text).close();
		}
	}

}
