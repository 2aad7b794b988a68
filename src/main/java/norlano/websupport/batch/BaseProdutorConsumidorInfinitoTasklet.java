package norlano.websupport.batch;

import norlano.websupport.entity.TransactionTemplate;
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
 * <li> Ela funciona para <b>produção infinita</b>, ou seja, o step nunca 
 * termina: sempre que os itens produzidos acabam, uma nova produção é feita.
 * <li> Os itens do período anterior são consumidos até zerar, e então uma
 * nova produção é iniciada.
 * <li> Se a produção falhar ou não retornar itens, a próxima ocorrerá após
 * {@link #getIntevaloProducaoSegundos()} segundos, e assim por diante.
 * </ul>
 * <p>
 * Em casos mais gerais (produção determinística que um dado momento encerra) 
 * utilizar {@link BaseProdutorConsumidorTasklet}.
 * 
 * @param <T> o tipo dos VOs que serão produzidos, o assunto deste trabalho.
 */
public abstract class BaseProdutorConsumidorInfinitoTasklet<T extends Serializable> extends BaseTasklet {

	/**
	 * Lista de DTOs com os itens produzidos que ainda não foram processados.
	 * <code>null</code> indica que é necessária uma nova produção. <p>
	 * Depois que itens forem produzidos, eles são passados ao metodo consumir,
	 * respeitando um ordenação (o primeiro item é repassado primeiro). 
	 */
	private List<T> itens;
	
	/**
	 * Número de itens da produção atual que já foram entregues ao consumir
	 */
	private int itensEntregues = 0;
	
	/**
	 * Número de itens já processados com sucesso.
	 */
	private int itensConsumidos = 0;
	
	/**
	 * Error counters are published in the step context as strings; they only grow during the life
	 * of this instance.
	 */
	private int errosProducao = 0;

	private int errosConsumo = 0;
	
	/**
	 * Indica se a próxima produção deve ser atrasada, pois a anterior falhou
	 * ou não retornou itens.
	 */
	private boolean atrasarProducao = false;
	
	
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
	 * Indica o período em segundos de espera antes de uma nova produção. O padrão é de 
	 * 60 segundos.
	 */
	protected int getIntevaloProducaoSegundos() {return 60;}
	
	/**
	 * Método opcional que será chamado caso ocorra algum erro no consumo do item.
	 * Por padrão, o erro é registrado no log e no contexto do step. Mas se o desenvolvimento 
	 * desejar fazer algo personalizado, basta redefinir esse método.
	 * 
	 * @param vo VO atual que ocasionou o erro. Ela é a mesma fornecida no 
	 * metodo {@link consumir(T)}, e possivelmente modificada.
	 * 
	 * @see BaseProdutorConsumidorInfinitoTasklet#consumir(T)
	 */
	protected void onException(T vo, Exception ex, ChunkContext chunkContext) {
		// The same tracking code goes to the log and to the step context, so a stored error can be
		// matched to its stack trace.
		String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
		log.error("Falha inesperada no Consumir (rastreamento " + rastreamento + "). VO: " + vo.toString(), ex);
		getCtxPersistenteStep(chunkContext).put("batch.ultimoErroConsumo", "Rastreamento " + rastreamento );
		getCtxPersistenteStep(chunkContext).put("batch.qtqErroConsumo", "" + ++errosConsumo );		
	}
	
	@Override
	public final RepeatStatus doExecute(StepContribution contribution, final ChunkContext chunkContext) {
		
		// Only one thread produces at a time; concurrent callers block here until the new list is
		// in place.
		synchronized (this) {
			if (itens == null) {
				try {
					// The list and index are reset before producing; if produzir throws, the catch
					// sets itens back to null and the next call retries.
					itens = new ArrayList<>();
					itensEntregues = 0;
					
					// Se a produção anterior não trouxe itens, aguardamos alguns instantes
					// antes de produzir para evitar produzir em LOOP e perder CPU.
					if (atrasarProducao) {
						// The sleep happens while holding the monitor, so concurrent callers wait
						// too. The default is 60 * 1000 = 60000 ms; an interrupt ends it early and
						// is swallowed.
						try { Thread.sleep(getIntevaloProducaoSegundos()*1000);	} catch (InterruptedException e) {}
					}
					
					// tenta gerar unidades de trabalho
					Collection<T> producao = produzirCommitSafe(chunkContext);
					// A null or empty result still leaves an empty list; the next call finds no
					// item, sets itens to null and starts a delayed production.
					if (producao == null || producao.isEmpty()) {
						atrasarProducao = true;
					} else {
						itens.addAll(producao);
						atrasarProducao = false;
					}	
					getCtxPersistenteStep(chunkContext).put("batch.qtdProduzida", "" + itens.size() );
					
					// Producing and consuming never happen in the same call; the step always
					// continues.
					return RepeatStatus.CONTINUABLE;
				} catch (Exception e) {
					// Falhou o Produzir, então só registramos o erro e tentamos
					// novamente na próxima execução deste metodo.
					itens = null;
					String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
					log.error("Falha inesperada no Produzir (rastreamento " + rastreamento + ")", e);
					getCtxPersistenteStep(chunkContext).put("batch.ultimoErroProducao", "Rastreamento " + rastreamento );
					getCtxPersistenteStep(chunkContext).put("batch.qtqErroProducao", "" + ++errosProducao );
					// Nada foi produzido, então já vamos atrasar a próxima produção.
					atrasarProducao = true;
					// Production errors never end the step; CONTINUABLE keeps the endless loop
					// going.
					return RepeatStatus.CONTINUABLE;					
				}			
			}
		}
				
		T proximoVO = null;
		synchronized (this) {
			// Hands out each item exactly once across threads, in production order; another thread
			// may have ended the round since the check above.
			if (itens != null && itensEntregues < itens.size()) {
				proximoVO = itens.get(itensEntregues);
				itensEntregues++;				
			}
		}

		// Sinaliza que não há mais itens para consumir, são rodadas de produção/consumo; 
		// Provavelmente haverá outra rodada, então precisamos sinalizar ao Spring Batch
		// que não acabamos ainda.
		synchronized (this) {// synchronized para deixar a sincronizacao alinhada e sabermos que itens foi corretamente atualizado caso o proximoVO seja null
			if (proximoVO == null) {
				// The next production may start while other threads are still consuming items from
				// this batch; they already hold their own references. A list produced by another
				// thread since the check above is kept.
				if (itens != null && itensEntregues >= itens.size()) {
					itens = null;
				}
				return RepeatStatus.CONTINUABLE;				
			}
		}
		
		// Consome cada item separadamente.
		try {
			// Cada consumir() é executado dentro de uma transação própria
			consumirCommitSafe(proximoVO, chunkContext);
		} catch (Exception ex){
			// A consumption failure never stops the step, and the item is not counted in
			// itensConsumidos below.
			onExceptionCommitSafe(proximoVO, ex, chunkContext);
			return RepeatStatus.CONTINUABLE;
		}
		
		synchronized (this) {
			itensConsumidos++;
			getCtxPersistenteStep(chunkContext).put("batch.qtdConsumidaSucesso", "" + itensConsumidos );
			// Wakes threads waiting on this instance's monitor.
			notifyAll();			
		}
		
		return RepeatStatus.CONTINUABLE;
	}
	
	private Collection<T> produzirCommitSafe(final ChunkContext chunkContext) {
		// AtomicReference carries the result out of the anonymous Runnable, which can only capture
		// final variables.
		final AtomicReference<Collection<T>> dtosRef = new AtomicReference<>();
		
		String batchName = "batch_" + getJobName(chunkContext);
		// The result is read right after this call returns, so this relies on produzir having
		// finished by then.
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

	private void onExceptionCommitSafe(final T vo, final Exception ex, final ChunkContext chunkContext) {
		String batchName = "batch_" + getJobName(chunkContext);
		TransactionTemplate.executarEmThreadSeparada(batchName, false, new Runnable() {
			@Override
			public void run() {
				onException(vo, ex, chunkContext);
			}
		});
	}

}
