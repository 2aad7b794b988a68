package norlano.websupport.batch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersIncrementer;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.configuration.ListableJobLocator;
import org.springframework.batch.core.converter.DefaultJobParametersConverter;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobInstanceAlreadyExistsException;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobParametersNotFoundException;
import org.springframework.batch.core.launch.NoSuchJobException;
import org.springframework.batch.core.launch.support.SimpleJobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.support.PropertiesConverter;

/**
 * JobOperator de um executor de batch: inicia os jobs pelo seu ThreadPoolJobLauncher e guarda o
 * último job iniciado e as execuções recentes.
 * 
 */
public class ThreadPoolJobOperator extends SimpleJobOperator {

	private ThreadPoolJobLauncher jobLauncher;
	private ListableJobLocator jobRegistry;
	private JobExplorer jobExplorer;
	private final DefaultJobParametersConverter jobParametersConverter = new DefaultJobParametersConverter();

	private String lastJobName;
	private String lastJobParams;
	private Long lastJobExecutionId;
	private final List<Long> lastJobExecutionIds = new ArrayList<>();

	@Override
	public void setJobLauncher(JobLauncher jobLauncher) {
		super.setJobLauncher(jobLauncher);
		this.jobLauncher = (ThreadPoolJobLauncher) jobLauncher;
	}

	/**
	 * Registry, explorer and repository are not set by the bean definition, so they are injected
	 * here; afterPropertiesSet requires all three.
	 */
	@Override
	@Inject
	public void setJobRegistry(ListableJobLocator jobRegistry) {
		super.setJobRegistry(jobRegistry);
		this.jobRegistry = jobRegistry;
	}

	@Override
	@Inject
	public void setJobExplorer(JobExplorer jobExplorer) {
		super.setJobExplorer(jobExplorer);
		this.jobExplorer = jobExplorer;
	}

	@Override
	@Inject
	public void setJobRepository(JobRepository jobRepository) {
		super.setJobRepository(jobRepository);
	}

	/**
	 * Starts a new instance with the job's incrementer applied to the parameters of its last
	 * instance, as startNextInstance(String) does, and then the given params on top (a given key
	 * replaces the old value, other old keys are kept). jobParams is in "a=1,b=2" form and may be
	 * null or empty. Returns the id of the new JobExecution.
	 */
	public Long startNextInstance(String jobName, String jobParams) throws NoSuchJobException, JobParametersNotFoundException, JobInstanceAlreadyExistsException, JobParametersInvalidException {
		JobParametersIncrementer incrementer = jobRegistry.getJob(jobName).getJobParametersIncrementer();
		if (incrementer == null) {
			throw new JobParametersNotFoundException("No job parameters incrementer found for job=" + jobName);
		}
		JobParameters anteriores = new JobParameters();
		List<JobInstance> ultimas = jobExplorer.getJobInstances(jobName, 0, 1);
		if (!ultimas.isEmpty()) {
			anteriores = jobExplorer.getJobExecutions(ultimas.get(0)).get(0).getJobParameters();
		}
		Properties parametros = jobParametersConverter.getProperties(incrementer.getNext(anteriores));
		parametros.putAll(PropertiesConverter.stringToProperties(jobParams));

		Long id = start(jobName, PropertiesConverter.propertiesToString(parametros));

		synchronized (lastJobExecutionIds) {
			lastJobName = jobName;
			lastJobParams = jobParams;
			lastJobExecutionId = id;
			// Finished executions are dropped here, so the list keeps every running execution of
			// this executor plus those that ended since the previous start.
			for (Iterator<Long> it = lastJobExecutionIds.iterator(); it.hasNext();) {
				JobExecution je = jobExplorer.getJobExecution(it.next());
				if (je == null || !je.isRunning()) {
					it.remove();
				}
			}
			lastJobExecutionIds.add(id);
		}
		return id;
	}

	public ThreadPoolJobLauncher getThreadPoolJobLauncher() {
		return jobLauncher;
	}

	public String getLastJobName() {
		synchronized (lastJobExecutionIds) {
			return lastJobName;
		}
	}

	public String getLastJobParams() {
		synchronized (lastJobExecutionIds) {
			return lastJobParams;
		}
	}

	public Long getLastJobExecutionId() {
		synchronized (lastJobExecutionIds) {
			return lastJobExecutionId;
		}
	}

	/**
	 * A copy, so callers can iterate while another thread starts a job.
	 */
	public List<Long> getLastJobExecutionIds() {
		synchronized (lastJobExecutionIds) {
			return new ArrayList<>(lastJobExecutionIds);
		}
	}

}
