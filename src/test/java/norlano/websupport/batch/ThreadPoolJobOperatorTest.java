/*
 * Runs ThreadPoolJobOperator against in-memory Spring Batch map repositories, with a single
 * registered "job". Its only step blocks on a latch, so a test decides when a run may finish. The
 * launcher's pool holds one thread and no queue. While one run holds that thread, the launcher
 * reports busy and a second start is refused.
 */
package norlano.websupport.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norlano.websupport.exception.JobExecutorBusyException;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.configuration.support.MapJobRegistry;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.explore.support.MapJobExplorerFactoryBean;
import org.springframework.batch.core.launch.support.RunIdIncrementer;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.support.MapJobRepositoryFactoryBean;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.batch.support.transaction.ResourcelessTransactionManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ThreadPoolJobOperatorTest {

	/**
	 * Counted down by a test that wants its runs to finish, and always in encerrar, so no step is
	 * left blocked.
	 */
	private final CountDownLatch liberar = new CountDownLatch(1);
	private ThreadPoolTaskExecutor pool;
	private ThreadPoolJobLauncher launcher;
	private ThreadPoolJobOperator operator;
	private JobExplorer explorer;

	@Before
	public void configurar() throws Exception {
		ResourcelessTransactionManager tm = new ResourcelessTransactionManager();
		MapJobRepositoryFactoryBean repoFactory = new MapJobRepositoryFactoryBean(tm);
		JobRepository repo = repoFactory.getObject();
		MapJobExplorerFactoryBean explorerFactory = new MapJobExplorerFactoryBean(repoFactory);
		explorerFactory.afterPropertiesSet();
		explorer = explorerFactory.getObject();

		MapJobRegistry registry = new MapJobRegistry();
		registry.register(new ReferenceJobFactory(new JobBuilderFactory(repo).get("job").incrementer(new RunIdIncrementer())
				.start(new StepBuilderFactory(repo, tm).get("passo").tasklet((contribution, chunk) -> {
					// The 5-second cap ends a step even if the latch is never released.
					liberar.await(5, TimeUnit.SECONDS);
					return RepeatStatus.FINISHED;
				}).build()).build()));

		// como em BatchJobOperatorService: sem fila, 1 thread
		pool = new ThreadPoolTaskExecutor();
		// With no queue and one thread, a task submitted while the thread is taken is rejected
		// instead of waiting; the second test expects that as JobExecutorBusyException.
		pool.setQueueCapacity(0);
		pool.setMaxPoolSize(1);
		pool.initialize();

		launcher = new ThreadPoolJobLauncher();
		launcher.setTaskExecutor(pool);
		launcher.setJobRepository(repo);
		launcher.afterPropertiesSet();

		operator = new ThreadPoolJobOperator();
		operator.setJobLauncher(launcher);
		operator.setJobRegistry(registry);
		operator.setJobExplorer(explorer);
		operator.setJobRepository(repo);
		operator.afterPropertiesSet();
	}

	@After
	public void encerrar() {
		// Releases a step still waiting so the pool's thread can finish on shutdown.
		liberar.countDown();
		pool.shutdown();
	}

	private void aguardar(long id, boolean ocupado) throws InterruptedException {
		// Polls every 10 ms, at most 500 times (about 5 s), until launcher.isBusy() equals
		// ocupado. When waiting for idle, it also waits until the execution is no longer running.
		// On timeout it just returns, and the assertions that follow decide the result.
		for (int i = 0; i < 500 && (ocupado != launcher.isBusy() || !ocupado && explorer.getJobExecution(id).isRunning()); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void iniciaNovaInstanciaComOsParametrosEGuardaOUltimoJob() throws Exception {
		liberar.countDown();
		// The parameter string takes comma-separated key=value pairs.
		Long primeira = operator.startNextInstance("job", "a=1,b=x");
		// The first run must end before the second start, or the single pool thread would still be
		// taken.
		aguardar(primeira, false);
		Long segunda = operator.startNextInstance("job", "a=2");

		JobParameters params = explorer.getJobExecution(segunda).getJobParameters();
		// The test expects RunIdIncrementer to have moved run.id from the first instance's value
		// to 2.
		assertEquals(2L, params.getLong("run.id").longValue());
		assertEquals("2", params.getString("a"));
		assertEquals("job", operator.getLastJobName());
		assertEquals("a=2", operator.getLastJobParams());
		assertEquals(segunda, operator.getLastJobExecutionId());
		// a primeira já terminou e sai da lista
		assertEquals(Collections.singletonList(segunda), operator.getLastJobExecutionIds());
	}

	@Test
	public void launcherOcupadoRecusaOutroJob() throws Exception {
		// Null parameters are accepted; the latch is not released, so this run keeps the only
		// thread.
		Long id = operator.startNextInstance("job", null);
		// Waits until the launcher reports busy, so the next start surely finds the thread taken.
		aguardar(id, true);
		assertTrue(launcher.isBusy());
		assertTrue(launcher.isWorking());
		try {
			operator.startNextInstance("job", null);
			fail();
		} catch (JobExecutorBusyException e) {
			// esperado
		}
	}

}
