package norlano.websupport.batch;

import norlano.websupport.exception.JobExecutorBusyException;

import javax.inject.Inject;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * JobLauncher que executa os jobs no pool de threads de um executor e informa se o pool está
 * ocupado (todas as threads em uso) ou trabalhando (ao menos um job em execução).
 * 
 */
public class ThreadPoolJobLauncher extends SimpleJobLauncher {

	private ThreadPoolTaskExecutor taskExecutor;

	/**
	 * The bean definition does not set the repository, so it is injected here; afterPropertiesSet
	 * requires it.
	 */
	@Override
	@Inject
	public void setJobRepository(JobRepository jobRepository) {
		super.setJobRepository(jobRepository);
	}

	/**
	 * Only a ThreadPoolTaskExecutor is accepted, since isBusy and isWorking read its thread
	 * counts.
	 */
	@Override
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		super.setTaskExecutor(taskExecutor);
		this.taskExecutor = (ThreadPoolTaskExecutor) taskExecutor;
	}

	/**
	 * Refuses the launch up front when the pool is full. Otherwise SimpleJobLauncher would record
	 * the rejected execution as FAILED and return it as if it had started.
	 */
	@Override
	public JobExecution run(Job job, JobParameters jobParameters) throws JobExecutionAlreadyRunningException, JobRestartException, JobInstanceAlreadyCompleteException, JobParametersInvalidException {
		if (isBusy()) {
			throw new JobExecutorBusyException();
		}
		return super.run(job, jobParameters);
	}

	/**
	 * The pool has no queue (queueCapacity 0), so it cannot take another job once every thread up
	 * to maxPoolSize is running one.
	 */
	public boolean isBusy() {
		return taskExecutor.getActiveCount() >= taskExecutor.getMaxPoolSize();
	}

	public boolean isWorking() {
		return taskExecutor.getActiveCount() > 0;
	}

}
