/*
 * Reads physical ids from an input file, looks them up among INVENTOR 3DPart VPMReference objects
 * in the vplm vault, and transforms the ones it finds. run parses the options and fills
 * referencesPID, and getReferences then fills the per-id maps from a paged query. transform then
 * runs createMapping, optionally move, setRepoPrivilege and promote, in that order, inside one
 * transaction on a frame context. The maps keyed by physical id are the shared state, and the key
 * set of referencesPIDToCEStamp defines the found objects that the later steps iterate, so
 * getReferences must run before transform.
 */
package com.lanvebex.xcad;

import com.lanvebex.basicServicesClasses.TOSServiceImplementation;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.lanvebex.vplm.mapping.authoring.interfaces.IVPLMMappingAuthoring;
import com.lanvebex.vplm.xcad.authoring.utility.XCADAuthoringProvider;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.JsonObject;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.User;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class TransformCCDataManager {

	/**
	 * Caller's context; each phase works on a frame context taken from it, not on this context
	 * directly.
	 */
	Context mainCtx = null;

	/**
	 * Option map from the JPO parser; verbose and keepcollabspace are only tested for presence,
	 * while input and uniqueidattribute are read as values.
	 */
	Map<String, String> mMapArguments = null;

	boolean mVerboseMode = false;
	
	boolean mKeepCS = false;
	
	/**
	 * Trimmed ids from the input file; blank lines are skipped and duplicates collapse in the set.
	 */
	Set<String> referencesPID = new HashSet<String>();
	
	Map<String, String> referencesPIDToUniqueAtt = new HashMap<String, String>();
	
	/**
	 * Its keys are exactly the input ids returned by the query; createMapping, move,
	 * setRepoPrivilege and the RELEASED promotion all act on this set.
	 */
	Map<String, String> referencesPIDToCEStamp = new HashMap<String, String>();
	
	/**
	 * Value of the current select, used by promote to decide which ids need the IN_WORK step
	 * first.
	 */
	Map<String, String> referencesPIDToState = new HashMap<String, String>();
	
	/**
	 * Physical id of the VPMRepInstance relationship leaving the reference; the next map holds the
	 * 3DShape at its other end.
	 */
	Map<String, String> referencesPIDToRIPID = new HashMap<String, String>();
	
	Map<String, String> referencesPIDToShapePID = new HashMap<String, String>();
	
	/**
	 * Used verbatim as a select expression, so a -uniqueidattribute value replaces this whole
	 * string and must itself be a valid select.
	 */
	String uniqueAttribute = "attribute[PLMEntity.V_Name]";
	
	/**
	 * Page size given to Query.getIterator, so query results are fetched in pages of this many
	 * objects.
	 */
	protected static final short PAGE_SIZE_FOR_ITER = 6000;
	
	public TransformCCDataManager(Context ctx, HashMap<String, String> pArguments) {
		mMapArguments = pArguments;
		mainCtx = ctx;
	}

	public void run() throws Exception {
		
		// Flags are read before any other work, and every later trace depends on them.
		if (mMapArguments.get("verbose") != null) {
			mVerboseMode = true;			
			traceln("-> verbose mode is enabled !");
		}
		
		if (mMapArguments.get("keepcollabspace") != null) {
			mKeepCS = true;			
			traceln("-> Keep Data in same collab space !");
		}
		
		String inputFileName = mMapArguments.get("input");
		if (inputFileName == null || inputFileName.isEmpty() ) {
			traceln("-> No input file : ERROR ... ");
			throw new Exception("No Input file");
		} else {
			//Read the file
			try {
				// Each non-blank trimmed line is one id; for example, lines "  abc ", "" and "abc"
				// yield the single id abc.
				BufferedReader br = new BufferedReader(new FileReader(inputFileName));
				String line = br.readLine();
				while (line != null) {
					String tline = line.trim();
					if (!tline.isEmpty()) {
						referencesPID.add(tline);
					}
					line = br.readLine();
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				traceln("-> Bad input file : ERROR ... ");
				throw new Exception("Invalid Input file");
			}
			
			// An empty or absent option keeps the default attribute[PLMEntity.V_Name].
			String uniqueIDAttribute = mMapArguments.get("uniqueidattribute");
			if ((uniqueIDAttribute != null) && !uniqueIDAttribute.isEmpty()) {
				uniqueAttribute = uniqueIDAttribute;
			}
			
			traceln("-> 1) Query to get unique id attribute on references : ");
			
			try {
				getReferences();
				// Sizes differ when some listed ids were not returned; for example, 10 ids with 8
				// found lists 2 here, and the run continues with the 8.
				if (referencesPID.size() != referencesPIDToCEStamp.keySet().size()) {
					traceln("-> Following objects are not found in db : ");
					for (String pid : referencesPID) {
						if (!referencesPIDToCEStamp.containsKey(pid)) {
							traceln("->    -"+pid);
						}						
					}
				}
				
				// With no match, no update transaction is opened at all.
				if (referencesPIDToCEStamp.keySet().size() != 0) {
					traceln("-> 2) Start transformation of references ");
					transform();
				} else {
				  traceln("-> No part to treat, exiting ...");
				}
				
			} catch (Exception e) {
				traceln("Not able to transform Part");
				throw e;
			}
		}
	}
	
	
	private void transform() throws Exception {
		Context ctx = null;
		try {
			ctx = mainCtx.getFrameContext("TransformCCDataManager_Context_Trasnform_" + this.getCurrentProcessID());
			// One update transaction spans every step, so a failure in any step aborts all the
			// changes made by the earlier steps.
			ctx.start(true); // start the transaction
			int stepIndex = 1;
			// stepIndex only numbers the traces, so without move the later steps are labelled 2.2
			// and 2.3.
			traceln("-> 2."+stepIndex+") Create mapping representation ");
			createMapping(ctx);
			stepIndex++;
			if (!mKeepCS) {
				traceln("-> 2."+ stepIndex + ") Move to Common Space ");
				move(ctx);
				stepIndex++;
			}
			traceln("-> 2."+stepIndex+") Set RepoPrivilege ");
			setRepoPrivilege(ctx);
			stepIndex++;
			traceln("-> 2."+stepIndex+") Promote to RELEASED state ");
			promote(ctx);
			stepIndex++;
			
  		} catch (Exception e) {
			if (ctx != null) {
				try { ctx.abort();
				} catch (Exception e2) { /* Nothing to do*/}
				try { ctx.close();
				} catch (Exception e2) { /* Nothing to do*/}
			}
			e.printStackTrace();
			throw new Exception(": Transform failed." + e);
		} finally {
			// The commit runs only while the transaction is still active, which is the case once
			// all the steps have returned normally.
			if (ctx != null && ctx.isTransactionActive()) {
				try {
					ctx.commit(); // commit the transaction					
					ctx.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(": Transform failed." + e);
				}
			}
		}
	}

	/**
	 * Groups ids by organization owner and then by owner, because each updateOwner_CAA call takes
	 * one owner pair. For example, A and B under u1/org1 and C under u2/org1 give two calls. Each
	 * call keeps the existing owners and passes "Common Space" as the new target.
	 */
	private void move(Context pContext) throws Exception {
		BusinessObject bo = null;
		Map<String, Map<String, List<String>>> PIDsPerOwners = new HashMap<String, Map<String, List<String>>>();
		for (String pid : referencesPIDToCEStamp.keySet()) {
			
			bo = new BusinessObject(pid);
			bo.open(pContext);
			User orgOwner = bo.getOrganizationOwner(pContext);
			User owner = bo.getOwner(pContext);
			bo.close(pContext);
			
			if (!PIDsPerOwners.containsKey(orgOwner.getName())) {
				PIDsPerOwners.put(orgOwner.getName(), new HashMap<String, List<String>>());
			}
			if (!PIDsPerOwners.get(orgOwner.getName()).containsKey(owner.getName())) {
				PIDsPerOwners.get(orgOwner.getName()).put(owner.getName(), new ArrayList<String>());
			}
			PIDsPerOwners.get(orgOwner.getName()).get(owner.getName()).add(pid);
		}
		
		Map<String,JsonObject> result = new HashMap<String, JsonObject>();
		for (String orgOwner : PIDsPerOwners.keySet()) {
			for (String owner : PIDsPerOwners.get(orgOwner).keySet()) {
				result.putAll(TOSServiceImplementation.updateOwner_CAA(pContext, PIDsPerOwners.get(orgOwner).get(owner), owner, "Common Space", orgOwner, null));
			}
		}

		// The merged per-id results are checked only after all the calls; the first id with Status
		// 500 or an error key fails the whole step.
		for (String pid : result.keySet()) {
			JsonObject pRes = result.get(pid);
			if (pRes.containsKey("Status") && pRes.getInt("Status")==500) {
				throw new Exception("Could not move object :" + pid);
			} else if (pRes.containsKey("error")) {
				throw new Exception("Could not move object :" + pid);
			}
		}
	}
	
	/**
	 * Writes RepoPrivilege=1 on the reference, on its 3DShape and on its VPMRepInstance
	 * relationship. Each object is skipped when it does not exist, and the relationship is skipped
	 * when its id is null or empty.
	 */
	private void setRepoPrivilege(Context pContext) throws MatrixException {
		BusinessObject bo = null;
		Relationship ripRel = null;
		
		for (String pid : referencesPIDToCEStamp.keySet()) {
			String ripPID = referencesPIDToRIPID.get(pid);
			String shapePID = referencesPIDToShapePID.get(pid);
			final AttributeList atts = new AttributeList(1);
			final AttributeType repoPrivilegeAtt = new AttributeType("RepoPrivilege");
			atts.add(new Attribute(repoPrivilegeAtt, "1"));
			
			bo = new BusinessObject(pid);
			if (bo.exists(pContext)) {
				bo.setAttributeValues(pContext, atts);
			}
			bo = new BusinessObject(shapePID);
			if (bo.exists(pContext)) {
				bo.setAttributeValues(pContext, atts);
			}
			ripRel = new Relationship(ripPID);
			if (ripPID != null && !ripPID.isEmpty())
				ripRel.setAttributeValues(pContext, atts);			
		}
		
	}
	
	/**
	 * Runs two maturity calls: the objects found in PRIVATE go to IN_WORK, then every found object
	 * goes to RELEASED. A failed first response throws inside the pushed context, so the second
	 * call is never made.
	 */
	private void promote(Context pContext) throws Exception {
		// The maturity changes run under the pushed context until popContext in the finally below.
		ContextUtil.pushContext(pContext);
		JSONObject output2 = null;
		try {
			// First promote objects in PRIVATE state to IN_WORK
			JSONObject jsoninput = new JSONObject();
			JSONArray jArray = new JSONArray();
			jsoninput.put("data", jArray);
		
			// Only objects read in PRIVATE state go to IN_WORK first.
			for (String pid : referencesPIDToState.keySet()) {
				if (referencesPIDToState.get(pid).equals("PRIVATE")) {
					JSONObject jsonP = new JSONObject();
					jsonP.put("physicalid", pid);
					jsonP.put("tostate", "IN_WORK");
					jArray.put(jsonP);
				}
			}
		
			if (jArray.length() != 0) {
				String input1 = jsoninput.toString();
				traceln("Input json object to maturityChange_internal API: " + input1);
				MaturityResource MR = new MaturityResource();
				JSONObject output1 = MR.maturityChange_internal(pContext, input1);
			
				if (output1 != null) {
					traceln("Output json object from maturityChange_internal API: " + output1.toString());
				
					String status = output1.getString("status");
					JSONArray jArray1 = output1.getJSONArray("results");
					JSONArray jArray2 = output1.getJSONArray("report");
					int nbIterations1 = 0;
					int nbFailure = 0;
				
					if (jArray1 != null) {
						nbIterations1 = jArray1.length();
					}
				
					if (jArray2 != null) {
						nbFailure = jArray2.length();
					}
				
					// A response fails when status is missing or not "success", or when report has
					// any entry, so even a success with one report entry throws.
					if (status == null || (status != null && !status.equals("success")) || nbFailure != 0) {
						traceln("-> Issue with maturity change !");
						throw new Exception("-> Issue with maturity change !");
					}
				}
			}
		
			// Now go to released
			JSONObject jsoninputR = new JSONObject();
			JSONArray jArrayR = new JSONArray();
			jsoninputR.put("data", jArrayR);
		
			for (String pid : referencesPIDToCEStamp.keySet()) {
				JSONObject jsonPR = new JSONObject();
				jsonPR.put("physicalid", pid);
				jsonPR.put("tostate", "RELEASED");
				jArrayR.put(jsonPR);
			}
		
			String input2 = jsoninputR.toString();
			traceln("Input json object to maturityChange_internal API: " + input2);
			MaturityResource MR = new MaturityResource();
			output2 = MR.maturityChange_internal(pContext, input2);
		} finally {
			ContextUtil.popContext(pContext);
		}
		
		// The RELEASED response is checked after popContext, using the same failure rule as the
		// IN_WORK response.
		if (output2 != null) {
			traceln("Output json object from maturityChange_internal API: " + output2.toString());
			
			String status = output2.getString("status");
			JSONArray jArray1 = output2.getJSONArray("results");
			JSONArray jArray2 = output2.getJSONArray("report");
			int nbIterations1 = 0;
			int nbFailure = 0;
			
			if (jArray1 != null)
				nbIterations1 = jArray1.length();
			
			if (jArray2 != null)
				nbFailure = jArray2.length();
			
			
			if (status == null || (status != null && !status.equals("success")) || nbFailure != 0) {
				throw new Exception("-> Issue with maturity change !");
			}
		}
	}

	/**
	 * Creates one TOOLBOX mapping element per found reference through the v1 mapping authoring.
	 * The unique attribute value fills the first three identifier arguments, and the physical id
	 * and cestamp fill the rest.
	 */
	private void createMapping(Context pContext) throws Exception {
		for (Map.Entry<String, String> entry : referencesPIDToUniqueAtt.entrySet()) {
			String pid = entry.getKey();
			String UID = entry.getValue();
			String cestamp = referencesPIDToCEStamp.get(pid);
			XCADAuthoringProvider.getMappingAuthoring("v1").createMappingElement(pContext, IVPLMMappingAuthoring.Mapping_ContextName.TOOLBOX, UID, UID, UID, pid, pid, cestamp, pid);
		}
	}
	
	public void traceln(String message) {
		traceln(1, message);
	}

	public void trace(String message) {
		trace(1, message);
	}

	/**
	 * Level 1 or lower always prints and higher levels need verbose; every call in this class uses
	 * level 1, so all of them print.
	 */
	public void traceln(int level, String message) {
		if (mVerboseMode || level <= 1)
			System.out.println(message);
	}

	public void trace(int level, String message) {
		if (mVerboseMode || level <= 1)
			System.out.print(message);
	}
	
	//Queries the INVENTOR 3DPart references and collects the data of those listed in the input file.
	private void getReferences() throws Exception {
		traceln("->  -> Running VPM Reference request  !");
		Context ctx = null;
		QueryIterator mQueryIterator = null;
		BusinessObjectWithSelect bows = null;
		String physicalid = "";
		String name = "";
		try {
			//Get a frame context
			ctx = mainCtx.getFrameContext("TransformCCDataManager_Context_Ref_" + this.getCurrentProcessID());
			// Started with false for reading only; the finally clause aborts and shuts down this
			// frame context, so nothing here is ever committed.
			ctx.start(false);
			
			//Build select list
			StringList slSelect = new StringList();
			slSelect.addElement("physicalid");
			slSelect.addElement(uniqueAttribute);
			slSelect.addElement("cestamp");
			slSelect.addElement("from[VPMRepInstance].physicalid");
			slSelect.addElement("from[VPMRepInstance].to[3DShape].physicalid");
			slSelect.addElement("current");
			
			//Build query
			Query Q = new Query();
			Q.setBusinessObjectType("VPMReference");
			// Only INVENTOR 3DPart references are scanned, so listed ids of any other object count
			// as not found.
			String where = "(attribute[XCADExtension.V_CADOrigin] == 'INVENTOR') and (attribute[PLMEntity.V_usage] == '3DPart')";
			Q.setWhereExpression(where);
			Q.setVaultPattern("vplm");
			mQueryIterator = Q.getIterator(ctx, slSelect, PAGE_SIZE_FOR_ITER);
			
			String cestamp = "";
			String state = "";
			String ripid = "";
			String shapeid = "";
			while (mQueryIterator.hasNext()) {
				bows = mQueryIterator.next();
				physicalid = bows.getSelectData("physicalid");
				// The query walks every matching reference, but only the rows whose id was listed
				// in the input file are stored.
				if (referencesPID.contains(physicalid)) {
					//Get data needed
					name = bows.getSelectData(uniqueAttribute);
					cestamp = bows.getSelectData("cestamp");
					state = bows.getSelectData("current");
					ripid = bows.getSelectData("from[VPMRepInstance].physicalid");
					shapeid = bows.getSelectData("from[VPMRepInstance].to[3DShape].physicalid");
					
					referencesPIDToUniqueAtt.put(physicalid, name);
					referencesPIDToCEStamp.put(physicalid, cestamp);
					referencesPIDToRIPID.put(physicalid, ripid);
					referencesPIDToShapePID.put(physicalid, shapeid);
					referencesPIDToState.put(physicalid, state);
				}
			}
			
			traceln("->  -> VPM Reference request done !");
			
		} catch (Exception e) {
			if (ctx != null) {
				try {
					ctx.abort();
				} catch (Exception ex2) {
					// Nothing to do
				}
			}
			e.printStackTrace();
			throw new Exception(": Execution failed." + e);
		} finally {
			// The iterator is closed before the context is shut down, on success and on failure
			// alike.
			if (null != mQueryIterator) {
				mQueryIterator.close();
			}
			if (ctx !=null) {
				try {
					ctx.abort();
					ctx.shutdown();
				} catch (Exception e) {
				
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * RuntimeMXBean names commonly have the form pid@host, so the part before the first @ is
	 * returned; a name without @ is returned whole.
	 */
	private String getCurrentProcessID() {
		String fullID = ManagementFactory.getRuntimeMXBean().getName();
		String[] idParams = fullID.split("@");
		return idParams[0];
	}
}
