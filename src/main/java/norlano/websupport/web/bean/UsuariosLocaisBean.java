package norlano.websupport.web.bean;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Bean para trabalhar com os usuários localmente configurados
 * (arquivos /usuarios/*.xml).
 * 
 */
@Component
public class UsuariosLocaisBean implements Serializable {

  /** Logger */
  protected final Logger log = LoggerFactory.getLogger(getClass());

  private List<String> usuarios;

  @PostConstruct
  public void init() {
    try {
      PathMatchingResourcePatternResolver prpr = new PathMatchingResourcePatternResolver();
      Resource[] resources = prpr.getResources("/usuarios/*.xml");
      this.usuarios = new ArrayList<String>();
      for (Resource r : resources) {
        // Cutting the last four characters removes ".xml"; this relies on the pattern already
        // guaranteeing that suffix.
        this.usuarios.add(r.getFilename().substring(0, r.getFilename().length() - 4));
      }
    } catch (IOException e) {
      log.warn("Falha ao listar usuários locais.", e);
    }
  }

  public List<String> getUsuarios() {
    return this.usuarios;
  }
}
