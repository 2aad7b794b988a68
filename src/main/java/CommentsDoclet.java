import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.util.DocTrees;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Doclet para gerar arquivos de textos contendo os comentários de todas as 
 * classes, métodos e parâmetros.
 */
public class CommentsDoclet implements Doclet {

	/** Comentários dos elementos documentados, obtidos do ambiente do Javadoc. */
	private static DocTrees docTrees;

	/**
	 * Ponto de entrada do Javadoc.
	 * 
	 * Para executar, construir o projeto, gerar o .jar e executar o seguinte 
	 * comando:
	 * 
	 * javadoc -doclet CommentsDoclet -docletpath &lt;jar do doclet&gt; -public -package Fonte.java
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
	public static boolean start(DocletEnvironment root) throws IOException {
		docTrees = root.getDocTrees();

		// Each class, field, method, parameter and return comment becomes its own file, named
		// after the qualified name plus ".txt", in the directory javadoc runs from.
		for (TypeElement clazz : ElementFilter.typesIn(root.getIncludedElements())) {
			print(clazz.getQualifiedName().toString(), commentText(clazz));

			// campos
			for (VariableElement field : ElementFilter.fieldsIn(clazz.getEnclosedElements())) {
				print(qualifiedName(field), commentText(field));
			}

			// metodos
			for (ExecutableElement method : ElementFilter.methodsIn(clazz.getEnclosedElements())) {
				print(qualifiedName(method), commentText(method));

				// Parameter and return files are written only for methods with a main comment;
				// @param or @return tags on a method without one produce no files.
				if (commentText(method) != null && commentText(method).length() > 0) {

					// param
					for (ParamTree param : paramTags(method)) {
						print(qualifiedName(method) + "@" + param.getName(), text(param.getDescription()));
					}

					// return
					for (ReturnTree ret : returnTags(method)) {
						if (text(ret.getDescription()) != null && text(ret.getDescription()).length() > 0) {
							print(qualifiedName(method) + "@return", text(ret.getDescription()));							
						}
					}
				}
			}
		}

		return true;

	}

	@Override
	public boolean run(DocletEnvironment environment) {
		try {
			return start(environment);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Nenhuma opção própria: os arquivos são gerados na pasta de execução. */
	@Override
	public Set<? extends Option> getSupportedOptions() {
		return Collections.emptySet();
	}

	@Override
	public void init(Locale locale, Reporter reporter) {
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latest();
	}

	// Os métodos abaixo fazem o que a antiga API com.sun.javadoc fazia: nome qualificado de campo
	// ou método (classe + "." + nome), texto do comentário sem as tags de bloco, tags @param
	// (exceto as de tipo) e tags @return.

	private static String qualifiedName(Element member) {
		return ((TypeElement) member.getEnclosingElement()).getQualifiedName() + "." + member.getSimpleName();
	}

	private static String commentText(Element element) {
		DocCommentTree comment = docTrees.getDocCommentTree(element);
		return comment == null ? "" : text(comment.getFullBody());
	}

	private static List<ParamTree> paramTags(Element element) {
		List<ParamTree> tags = new ArrayList<ParamTree>();
		for (DocTree tag : blockTags(element)) {
			if (tag.getKind() == DocTree.Kind.PARAM && !((ParamTree) tag).isTypeParameter()) {
				tags.add((ParamTree) tag);
			}
		}
		return tags;
	}

	private static List<ReturnTree> returnTags(Element element) {
		List<ReturnTree> tags = new ArrayList<ReturnTree>();
		for (DocTree tag : blockTags(element)) {
			if (tag.getKind() == DocTree.Kind.RETURN) {
				tags.add((ReturnTree) tag);
			}
		}
		return tags;
	}

	private static List<? extends DocTree> blockTags(Element element) {
		DocCommentTree comment = docTrees.getDocCommentTree(element);
		return comment == null ? Collections.<DocTree>emptyList() : comment.getBlockTags();
	}

	private static String text(List<? extends DocTree> trees) {
		StringBuilder text = new StringBuilder();
		for (DocTree tree : trees) {
			text.append(tree);
		}
		return text.toString().trim();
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
