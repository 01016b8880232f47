/*
 * Hands out rule builders as constructor references. Allocation and derivation models are built
 * from a rule id, and write-off models from the whole execution log. Nothing is loaded until
 * createModel is called, and each call builds a new model.
 */
package kd.fi.pa.engine.service;

import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;

/**
 * Builds rule models: allocation and derivation rules from a rule id, write-off rules from the execution log.
 */
public class RuleServiceFactory {

    /**
     * P is the input the builder needs: a rule id or an execution log.
     */
    public interface RuleModelService<P> {
        IRule createModel(P param);
    }

    public static RuleModelService<Long> getAllocationRule() {
        return AllocationRule::new;
    }

    public static RuleModelService<Long> getDerivationRule() {
        return DerivationRule::new;
    }

    public static RuleModelService<ExecutionLogDTO> getWriteOffRuleOnce() {
        return OnceWriteOffRule::new;
    }

    public static RuleModelService<ExecutionLogDTO> getBatchWriteOffRule() {
        return BatchWriteOffRule::new;
    }
}
