package org.selrizo.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/**
 * Names an endpoint and the URI it is reached at.
 */
@Value(staticConstructor = "endpoint")
public class EndpointConfiguration {
	
	@JsonProperty("name") String name;
	@JsonProperty("uri") String uri;
	
}
