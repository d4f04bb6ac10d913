// Stand-in for the platform's mapping authoring interface: creates the mapping element that ties an
// object to the names it has in a mapping context.
package com.lanvebex.vplm.mapping.authoring.interfaces;

import matrix.db.Context;

public interface IVPLMMappingAuthoring {

	enum Mapping_ContextName {
		TOOLBOX
	}

	void createMappingElement(Context ctx, Mapping_ContextName contextName, String name1, String name2, String name3, String physicalid1, String physicalid2, String cestamp, String physicalid3) throws Exception;
}
