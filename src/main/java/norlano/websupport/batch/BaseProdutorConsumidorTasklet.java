package norlano.websupport.batch;

import norlano.websupport.entity.TransactionTemplate;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Classe que implementa a lógica de produção e consumo em Steps de Batches.
 * <ul>
 * <li> Ela funciona para <b>produção definitiva</b>, ou seja, o produtor 
 * é chamado uma única vez e o step termina quando todos os itens
 * produzidos forem consumidos.
 * <li> Se a produção falhar, a exceção é relançada e o step é abortado.
 * </ul>
 * <p>
 * Para produção contínua utilizar {@link BaseProdutorConsumidorInfinitoTasklet}.
 * 
 * @param <T> o tipo dos VOs que serão produzidos, o assunto deste trabalho.
 */
public abstract class BaseProdutorConsumidorTasklet<T extends Serializable> extends BaseTasklet {

	/**
	 * Lista de DTOs com os itens produzidos que ainda não foram processados.
	 * <code>null</code> indica que ainda não houve produção alguma (produzir() 
	 * nunca foi chamado). <p>
	 * Depois que itens forem produzidos, eles são passados ao metodo consumir,
	 * respeitando um ordenação (o primeiro item é repassado primeiro). 
	 */
	private List<T> itens;
	
	/**
	 * Número de itens que já foram entregues ao consumir.<p>
	 * Variável usada em conjunto com o bloco protegido pelo synchronize em 
	 * {@link doExecute(final StepContribution, final ChunkContext)}.
	 * 
	 * @see doExecute(final StepContribution, final ChunkContext)
	 */
	private int itensEntregues = 0;
	
	/**
	 * Número de itens já consumidos (com sucesso ou com erro tratado).
	 */
	private int itensConsumidos = 0;

	/**
	 * Número de itens realmente consumidos com erro tratado.<p>
	 * <i>Erro tratado</i> é com o método personalizado 
	 * {@link BaseProdutorConsumidorTasklet#onBusinessException(T, BusinessException, ChunkContext)}.
	 */
	private int itensConsumidosErroTratado = 0;

	/**
	 * Flag indicando se o step já foi finalizado (terminar() chamado).
	 */
	private boolean finalizado = false;
	
	/**
	 * Flag indicando se o step e o job finalizaram por motivo de exceção na produção.
	 */
	private boolean erroProducao = false;

	
	/**
	 * Metodo a ser implementado responsável por efetuar a produção dos dados.
	 * <p>
	 * Implementar aqui toda a lógica que buscar e transformar no VO(s) 
	 * a ser(em) consumido(s). O metodo é executado dentro de um novo contexto
	 * transacional (independente do chamador).
	 * <p>
	 * Não é necessário implementar nenhuma lógica de tratamento de exceções, 
	 * classe mãe fará isso.
	 * 
	 * @throws RuntimeException qualquer exceção não-tratada em toda a lógica 
	 * ser capturada pela classe mãe.
	 */
	protected abstract Collection<T> produzir(ChunkContext chunkContext);

	
	/**
	 * Metodo a ser implementado responsável por efetuar o consumo de cada VO 
	 * gerado pela produção. É aqui onde toda a lógica de tratar os itens 
	 * deve ser implementada.
	 * <p>
	 * O parâmetro <code>vo</code> possui os dados produzidos por <code>produzir</code>
	 * e será não-nulo.
	 * 
	 * @see BaseTasklet#doExecute(StepContribution, ChunkContext) para obter
	 * mais informacoes sobre os chunkContext e sobre a estrutura de uma 
	 * classe tasklet em Steps
	 * 
	 * @throws RuntimeException qualquer exceção não-tratada em toda a lógica 
	 * ser capturada pela classe mãe.
	 */
	protected abstract void consumir(T vo, ChunkContext chunkContext);

	/**
	 * Método opcional chamado uma única vez, depois que todos os itens
	 * produzidos forem consumidos.
	 */
	protected void terminar(ChunkContext chunkContext) {};
	
	/**
	 * Método opcional que será chamado caso o consumo de um item lance
	 * uma {@link BusinessException}.
	 * Por padrão, a exceção é relançada.
	 * 
	 * @param vo VO atual que ocasionou o erro. Ela é a mesma fornecida no 
	 * metodo {@link consumir(T)}, e possivelmente modificada.
	 */
	protected void onBusinessException(T vo, BusinessException be, ChunkContext chunkContext) {
		// Por padrão, apenas relançamos a exceção
		throw be;
	}
	
	@Override
	public final RepeatStatus doExecute(StepContribution contribution, final ChunkContext chunkContext) {
		
		// The first call produces under the lock; concurrent callers wait until the list exists.
		synchronized (this) {
			if (itens == null) {
				try {
					// itens is set before producing, so production is never retried: later calls
					// see a non-null list.
					itens = new ArrayList<>();
					
					// tenta gerar unidades de trabalho
					Collection<T> producao = produzirCommitSafe(chunkContext);
					// A null or empty result leaves an empty list; the next call then finds
					// nothing to deliver, runs terminar and finishes.
					if (producao != null && !producao.isEmpty()) {
						itens.addAll(producao);
					}
					getCtxPersistenteStep(chunkContext).put("batch.qtdProduzida", "" + itens.size() );
					
					// The producing call never consumes; items are delivered on the following
					// calls.
					return RepeatStatus.CONTINUABLE;
				} catch (Exception e) {
					// Se não foi possível gerar o Item, terminamos por hoje...
					erroProducao = true;
					// erroProducao is set first, so later calls on this instance return FINISHED.
					// The rethrow reaches execute, which logs it and fails the step.
					ExceptionHelper.rethrow(e);
				}			
			}
		}
		
		// Checked after the production block, so once production has failed, later calls stop
		// without consuming.
		if (erroProducao) {
			return RepeatStatus.FINISHED;
		}

		T proximoVO = null;
		synchronized (this) {
			if (itensEntregues < itens.size()) {
				proximoVO = itens.get(itensEntregues);
				itensEntregues++;				
			}
		}

		// Sinaliza que não há mais itens para consumir; Termina o Spring Batch...
		synchronized (this) {// synchronized para deixar a sincronizacao alinhada e sabermos que itens foi corretamente atualizado caso o proximoVO seja null
			if (proximoVO == null) {
				// All items are handed out but some are still being consumed by other threads.
				// Wait up to 5 s for notifyAll, then let the framework call again. With 10 items,
				// a call that sees itensEntregues = 10 and itensConsumidos = 8 waits; only at 10
				// consumed does the step finish.
				if (itensConsumidos < itens.size()) {
					try {
						wait(5000);
					} catch (InterruptedException e) {}
					return RepeatStatus.CONTINUABLE;
				} else {
					// Several threads can reach this point; the flag, checked under the lock,
					// makes terminar run only once.
					if (!finalizado) {
						finalizado = true;
						terminar(chunkContext);						
					}
					return RepeatStatus.FINISHED;				
				}
			}	
		}
		
		// Consome cada item separadamente.
		try {
			// Cada consumir() é executado dentro de uma transação própria
			consumirCommitSafe(proximoVO, chunkContext);
		} catch (BusinessException be){
			// Only a BusinessException is treated as handled here; any other exception leaves this
			// method without counting the item.
			onBusinessExceptionCommitSafe(proximoVO, be, chunkContext);
			synchronized (this) {
				itensConsumidosErroTratado++;				
			}
		}
		
		synchronized (this) {
			itensConsumidos++;
			// Successes are derived: 10 consumed with 3 handled errors gives
			// batch.qtdConsumidaSucesso = 7.
			getCtxPersistenteStep(chunkContext).put("batch.qtdConsumidaSucesso", "" + (itensConsumidos-itensConsumidosErroTratado) );
			getCtxPersistenteStep(chunkContext).put("batch.qtdConsumidaErro", "" + itensConsumidosErroTratado );
			// Wakes a thread in the 5 s wait above so it can check again whether every item is
			// consumed.
			notifyAll();			
		}
		
		return RepeatStatus.CONTINUABLE;
	}
	
	
	//-- metodos "CommitSafe" ----------------------
	
	private Collection<T> produzirCommitSafe(final ChunkContext chunkContext) {
		final AtomicReference<Collection<T>> dtosRef = new AtomicReference<>();
		
		String batchName = "batch_" + getJobName(chunkContext);
		TransactionTemplate.executarEmThreadSeparada(batchName, false, new Runnable() {
			@Override
			public void run() {
				dtosRef.set(produzir(chunkContext));
			}
		});
		return dtosRef.get();
	}
	
	private void consumirCommitSafe(final T vo, final ChunkContext chunkContext) {
		String batchName = "batch_" + getJobName(chunkContext);
		TransactionTemplate.executarEmThreadSeparada(batchName, false, new Runnable() {
			@Override
			public void run() {
				consumir(vo, chunkContext);
			}	
		});
	}

	private void onBusinessExceptionCommitSafe(final T vo, final BusinessException be, final ChunkContext chunkContext) {
		String batchName = "batch_" + getJobName(chunkContext);
		TransactionTemplate.executarEmThreadSeparada(batchName, false, new Runnable() {
			@Override
			public void run() {
				onBusinessException(vo, be, chunkContext);
			}
		});
	}

}
