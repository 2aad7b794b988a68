package norlano.exemplo;

import org.springframework.stereotype.Service;

import norlano.websupport.service.BaseService;

/**
 * Consultas de produtos feitas direto na sessão do Hibernate.
 */
@SuppressWarnings("serial")
@Service
public class ProdutoConsultaService extends BaseService {

	/**
	 * Conta os produtos cadastrados.
	 * 
	 * @return quantidade de produtos
	 */
	public long contar() {
		return (Long) getSession().createQuery("select count(p) from Produto p").uniqueResult();
	}
}
