package norlano.websupport.service;

import norlano.websupport.SpringContext;
import norlano.websupport.batch.ThreadPoolJobLauncher;
import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class BatchJobOperatorService extends BaseService {

	/**
	 * One operator per executor, created on first request and reused afterwards.
	 */
	private final Map<BatchExecutor, ThreadPoolJobOperator> jobOperators = new ConcurrentHashMap<>();

	/**
	 * Recupera o JobOperator para processar o executor informado.
	 * Caso não exista um JobOperator para atender o executor, ele será criado.
	 * JobLauncher é o recurso para executar o batch.
	 * JobOperator é o recurso para controlar a execução e obter informações do andamento do batch.
	 * 
	 * @param be
	 * @return JobOperator será recuperado (se já estiver criado) ou será criado (se ainda não existir)
	 */
	public ThreadPoolJobOperator get(BatchExecutor be) {
		// Fast path without locking. criarJobOperator checks again under its lock before
		// registering anything.
		if (!jobOperators.containsKey(be)) {
			criarJobOperator(be);
		}
		return jobOperators.get(be);
	}

	/**
	 * Cria o taskExecutor, o JobLauncher e o JobOperator para o executor informado.
	 * JobLauncher é o recurso para executar o batch.
	 * 
	 * @param be
	 */
	private synchronized void criarJobOperator(BatchExecutor be) {
		// Re-check so that two callers that both missed the map do not register the same bean
		// names twice.
		if (!jobOperators.containsKey(be)) {
			AutowireCapableBeanFactory factory = SpringContext.getContext().getAutowireCapableBeanFactory();
			// Assumes the context's bean factory is also a BeanDefinitionRegistry.
			BeanDefinitionRegistry registry = (BeanDefinitionRegistry) factory;

			log.info("Criando SpringBatch para executor " + be.getDescricao() + " - " + be.getPoolSize() + " thread(s)");
			
			// ===== TASK EXECUTOR =====

			log.debug("Criando taskExecutor para " + be + "...");
			
			GenericBeanDefinition definitionExecutor = new GenericBeanDefinition();
			definitionExecutor.setBeanClass(ThreadPoolTaskExecutor.class);
			definitionExecutor.setAutowireCandidate(true);

			MutablePropertyValues valuesExecutor = new MutablePropertyValues();
			// With queueCapacity 0, ThreadPoolTaskExecutor uses a SynchronousQueue, so work beyond
			// maxPoolSize threads is rejected instead of queued.
			valuesExecutor.addPropertyValue("queueCapacity", 0);
			valuesExecutor.addPropertyValue("maxPoolSize", be.getPoolSize());

			definitionExecutor.setPropertyValues(valuesExecutor);
			// Bean names carry the executor id. Id 2 yields taskExecutor2, jobLauncher2 and
			// jobOperator2, which must stay unique per executor.
			registry.registerBeanDefinition("taskExecutor" + be.getId(), definitionExecutor);

			// ===== JOB LAUNCHER =====

			log.debug("Criando jobLauncher para " + be + "...");
			
			GenericBeanDefinition definitionLauncher = new GenericBeanDefinition();
			definitionLauncher.setBeanClass(ThreadPoolJobLauncher.class);
			definitionLauncher.setAutowireCandidate(true);

			MutablePropertyValues valuesLauncher = new MutablePropertyValues();
			// The reference is resolved by name when the launcher is instantiated, so the executor
			// definition must be registered before the lookup below.
			valuesLauncher.addPropertyValue("taskExecutor", new RuntimeBeanReference("taskExecutor" + be.getId()));

			definitionLauncher.setPropertyValues(valuesLauncher);
			registry.registerBeanDefinition("jobLauncher" + be.getId(), definitionLauncher);

			// ===== JOB OPERATOR =====

			log.debug("Criando jobOperator para " + be + "...");
			GenericBeanDefinition definitionJob = new GenericBeanDefinition();
			definitionJob.setBeanClass(ThreadPoolJobOperator.class);
			definitionJob.setAutowireCandidate(true);

			MutablePropertyValues valuesJob = new MutablePropertyValues();
			valuesJob.addPropertyValue("jobLauncher", new RuntimeBeanReference("jobLauncher" + be.getId()));

			definitionJob.setPropertyValues(valuesJob);
			registry.registerBeanDefinition("jobOperator" + be.getId(), definitionJob);

			// This first lookup instantiates the whole chain: executor, then launcher, then
			// operator.
			jobOperators.put(be, (ThreadPoolJobOperator) SpringContext.get("jobOperator" + be.getId()));
		}

	}
}
