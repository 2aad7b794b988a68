package norlano.exemplo.batch;

import java.util.Collection;

import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.JobParametersValidator;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.jdbc.core.JdbcTemplate;

import norlano.websupport.batch.BaseProdutorConsumidorTasklet;

/**
 * Job gerarInventario: grava um registro de Inventario por produto, com a quantidade do parâmetro
 * "quantidade". O parâmetro opcional "pausa" espera esses segundos antes de cada produto.
 */
@SuppressWarnings("serial")
public class InventarioTasklet extends BaseProdutorConsumidorTasklet<Integer> {

	@Override
	protected Collection<Integer> produzir(ChunkContext chunkContext) {
		return new JdbcTemplate(dataSource).queryForList("select id from Produto order by id", Integer.class);
	}

	@Override
	protected void consumir(Integer produtoId, ChunkContext chunkContext) {
		Integer pausa = getParamAsInteger("pausa", chunkContext);
		if (pausa != null) {
			dormir(pausa);
		}
		new JdbcTemplate(dataSource).update("insert into Inventario (produto_id, quantidade, jobExecutionId) values (?, ?, ?)",
				produtoId, getParamAsInteger("quantidade", chunkContext), chunkContext.getStepContext().getStepExecution().getJobExecutionId());
	}

	/**
	 * Recusa o início do job sem uma quantidade inteira.
	 */
	public static class Validador implements JobParametersValidator {

		@Override
		public void validate(JobParameters parameters) throws JobParametersInvalidException {
			String quantidade = parameters.getString("quantidade");
			if (quantidade == null || !quantidade.matches("[0-9]+")) {
				throw new JobParametersInvalidException("O parâmetro quantidade deve ser um número inteiro: " + quantidade);
			}
		}
	}
}
