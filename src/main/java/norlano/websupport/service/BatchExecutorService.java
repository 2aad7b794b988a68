/*
 * Tracks an on/off flag for each BatchExecutor in a static map shared by every instance, with each
 * listed executor starting as true. getSituacoes exposes a read-only view of that live map.
 */
package norlano.websupport.service;

import norlano.websupport.entity.BatchExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class BatchExecutorService extends BaseService {

	private static Map<BatchExecutor, Boolean> situacaoExecutor = new HashMap<>();
	
	static {
		for(BatchExecutor be : BatchExecutor.asList()) {
			situacaoExecutor.put(be, true);
		}
	}
	
	public void setSituacao(BatchExecutor executor, boolean status) {
		situacaoExecutor.put(executor, status);
	}
	
	public boolean getSituacao(BatchExecutor executor) {
		// Unboxing throws NullPointerException for an executor that has no entry.
		return situacaoExecutor.get(executor);
	}
	
	public Map<BatchExecutor, Boolean> getSituacoes() {
		return Collections.unmodifiableMap(situacaoExecutor);
	}
	
}
