package norlano.websupport.service.superbusca;

import norlano.websupport.entity.BaseEntity;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.service.BaseService;

import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.QueryTimeoutException;
import org.hibernate.criterion.Projections;
import org.hibernate.search.FullTextQuery;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.hibernate.search.query.dsl.BooleanJunction;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.springframework.stereotype.Service;

/**
 * Classe base para serviços que realizam pesquisas utilizando Hibernate Search e query Lucene.
 * 
 */
@Service
public abstract class BaseSuperbuscaService<T extends BaseEntity> extends BaseService {

  /**
   * Método a ser implementado pelas classes filhas indicando qual tipo de entidade o serviço
   * atende
   */
  public abstract Class<?> getTipoEntidade();

  /**
   * Método a ser sobrescrito pelas classes filhas indicando os objetos collections a serem feitos
   * join fetch na busca de dados.
   */
  protected String getFetch() {
    return "";
  }

  /**
   * Each comma-separated name is trimmed and fetched with a join, so "itens, cliente" gives join
   * fetches on "itens" and "cliente". A null or empty list adds no fetch.
   */
  protected void setFetchJoin(Criteria crit, String fetch) {
    if (Strings.isNullOrEmpty(fetch)) {
      return;
    }
    for (String s : fetch.split(",")) {
      crit.setFetchMode(s.trim(), FetchMode.JOIN);
    }
  }

  @SuppressWarnings("unchecked")
  public List<T> pesquisar(SuperbuscaFiltro filtro, Integer first, Integer pageSize) {
    // do classic Hibernate API to create the session
    FullTextSession fullTextSession = Search.getFullTextSession(getSession());

    // query by using Lucene query DSL and the Lucene syntax:
    Query q = gerarLuceneQuery(fullTextSession, filtro);
    log.debug("search query: " + q.toString());

    // wrap a legacy criteria query:
    Criteria criteria = fullTextSession.createCriteria(getTipoEntidade());
    setFetchJoin(criteria, this.getFetch());
    FullTextQuery ftq =
        fullTextSession.createFullTextQuery(q, new Class[0]).setCriteriaQuery(criteria);

    // the following seconds is the query timeout
    ftq.setTimeout(8);
    ftq.setSort(Sort.RELEVANCE); // default order
    ftq.setFirstResult(first); // pagination
    ftq.setMaxResults(pageSize); // pagination

    // query execution:
    try {
      List<T> result = ftq.list(); // return a list of managed objects
      return result;
    } catch (QueryTimeoutException e) {
      // A timeout reaches the user as a business message asking to retry, not as the Hibernate
      // exception.
      throw new BusinessException("Tempo limite de consulta excedido. Tente novamente.");
    }
  }

  /**
   * Builds the same Lucene query as pesquisar, so the total matches the pages that method returns
   * for the same filtro.
   */
  public Long getTotalItens(SuperbuscaFiltro filtro) {
    // do classic Hibernate API to create the session
    FullTextSession fullTextSession = Search.getFullTextSession(getSession());

    // query by using Lucene query DSL and the Lucene syntax:
    Query q = gerarLuceneQuery(fullTextSession, filtro);

    // wrap a legacy criteria query:
    Criteria criteria = fullTextSession.createCriteria(getTipoEntidade());
    criteria.setProjection(Projections.rowCount());
    FullTextQuery ftq =
        fullTextSession.createFullTextQuery(q, new Class[0]).setCriteriaQuery(criteria);

    // query execution:
    return new Long(ftq.getResultSize());
  }

  /**
   * filtro must not be null. A null or empty expression is rejected before any query is built.
   */
  protected Query gerarLuceneQuery(FullTextSession fullTextSession, SuperbuscaFiltro filtro) {

    // handle empty filtro
    if (Strings.isNullOrEmpty(filtro.getExpressao())) {
      throw new BusinessException("Informe uma expressão para a pesquisa!");
    }

    // fazer query 'and' para todas as subexpressões apartadas por '+'

    QueryBuilder qb =
        fullTextSession.getSearchFactory().buildQueryBuilder().forEntity(getTipoEntidade()).get();

    BooleanJunction<?> junction = qb.bool();

    // StringUtils.split drops empty tokens between adjacent '+' signs, so "a++b" gives two parts.
    // Parts made only of spaces still come through.
    String subexpressoes[] = StringUtils.split(filtro.getExpressao(), "+");

    int countSubexp = 0;

    for (int i = 0; i < subexpressoes.length; i++) {

      String subexp = subexpressoes[i].trim();
      // A blank part, as in "a + + b", is skipped rather than turned into an empty clause.
      if (subexp.isEmpty()) {
        continue;
      }

      countSubexp++;

      // Every part is a must clause, so results match all parts: "a + b" needs both a and b.
      junction = junction.must(gerarLuceneQuery(qb, subexp));
    }

    // Input made only of '+' and spaces, such as " + ", passes the empty check above but yields no
    // clause. It gets the same message.
    if (countSubexp == 0) {
      throw new BusinessException("Informe uma expressão para a pesquisa!");
    }

    return junction.createQuery();
  }

  protected abstract Query gerarLuceneQuery(QueryBuilder qb, String subexpressao);

}
