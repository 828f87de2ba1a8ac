/*
 * A named operation that takes a JSON map request and returns R.
 */
package net.ixrelia.saymon.agent.backend.api;

import java.util.function.Function;

import net.ixrelia.saymon.agent.dto.JsonMap;

public interface Handler<R> extends Function<JsonMap, R> {
}
