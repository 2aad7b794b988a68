package norlano.websupport.service.superbusca;

import java.io.Serializable;

/**
 * Filtro da superbusca: a expressão digitada pelo usuário, com subexpressões separadas por '+'.
 * 
 */
@SuppressWarnings("serial")
public class SuperbuscaFiltro implements Serializable {

  private String expressao;

  public String getExpressao() {
    return expressao;
  }

  public void setExpressao(String expressao) {
    this.expressao = expressao;
  }

}
