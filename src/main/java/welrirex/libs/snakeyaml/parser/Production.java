package welrirex.libs.snakeyaml.parser;

import welrirex.libs.snakeyaml.events.Event;

/**
 * Abstract production (see BNF grammar)
 */
interface Production {
	/**
	 * Create next event
	 *
	 */
	Event produce();
}
