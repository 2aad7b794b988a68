package norlano.exemplo.batch;

import java.util.Collection;

import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.jdbc.core.JdbcTemplate;

import norlano.websupport.batch.BaseProdutorConsumidorInfinitoTasklet;

/**
 * Job lerMensagens: marca como lidas as mensagens novas, procurando-as a cada segundo. O passo
 * termina depois dos segundos do parâmetro "segundos" (exemplo-jobs.xml) ou quando é parado.
 */
@SuppressWarnings("serial")
public class MensagensTasklet extends BaseProdutorConsumidorInfinitoTasklet<Integer> {

	@Override
	protected int getIntevaloProducaoSegundos() {
		return 1;
	}

	@Override
	protected Collection<Integer> produzir(ChunkContext chunkContext) {
		return new JdbcTemplate(dataSource).queryForList("select id from Mensagem where lida = 0 order by id", Integer.class);
	}

	@Override
	protected void consumir(Integer id, ChunkContext chunkContext) {
		new JdbcTemplate(dataSource).update("update Mensagem set lida = 1, jobExecutionId = ? where id = ?",
				chunkContext.getStepContext().getStepExecution().getJobExecutionId(), id);
	}
}
