package com.me.edr.core.edrconfig;

import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;

/**
 * Add, update and delete of a customer's configuration of one config type, implemented for
 * exclusions by EDRExclusionHandler.
 */
public interface EDRConfiguration {
    void addEdrConfig(EDRExclusionConfigBean configBean, Boolean isFileExport) throws Exception;

    /**
     * Update and delete name their entry by exclusionId; add has none yet.
     */
    void updateEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId) throws Exception;

    void deleteEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId, Long dcUserId) throws Exception;

    /**
     * The id of the customer's configuration that new entries go to, or null when a new one must
     * be created.
     */
    Object getEdrCfgID(EDRExclusionConfigBean configBean) throws EDRAPIException;
}
