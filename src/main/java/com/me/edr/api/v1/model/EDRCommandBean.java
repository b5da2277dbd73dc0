package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a suspicious event command request, handed as is to EDRCommandHandler. No field of it
 * is read by the module's code, so every JSON key is ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRCommandBean {
}
