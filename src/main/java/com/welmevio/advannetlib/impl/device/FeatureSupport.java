package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.spec.AdvanNetConstants;
import com.welmevio.advannetlib.spec.AdvanNetMessageException;
import com.welmevio.advannetlib.spec.device.Device;
import com.welmevio.advannetlib.spec.device.DeviceAction;
import com.welmevio.advannetlib.spec.device.DeviceException;
import com.welmevio.advannetlib.spec.device.DeviceFeature;
import com.welmevio.advannetlib.util.AdvanNetLibUtil;
import com.welmevio.framework.spec.rest.RESTService;
import com.welmevio.util.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapParseException;
import net.ihg.util.xmap.XMapUtil;

/**
 * Support class for feature implementations. This class uses the REST Interface
 * remotely provided by AdvanNet Servers which allow us to run the actions our
 * devices have.
 */
public abstract class FeatureSupport implements DeviceFeature, XMLMarshallable {

	protected static ClassLog log = ClassLog.getClassLog("[DEVICE]");

	/** The name of the parameter that has the operation. */
	protected static final String PARAM_OP = "PARAM_OP";

	/** The device that controls this feature. Can be null. */
	protected Device device;

	/** Keep the xmap of this feature. */
	protected Map xmap;

	/** Type of the feature (alive, GPIO.. Etc. from {@link DeviceFeature}. */
	protected DeviceFeature.Type type;

	/** Feature number. */
	protected int number;

	protected String id;

	/**
	 * The options that this feature accepts. ALWAYS remember to add them in
	 * fromXmap if you want them to be taken into account.
	 */
	protected Map<String, List<Object>> params = new HashMap<String, List<Object>>();

	/**
	 * Create a feature support class. The implementations of this class CAN be
	 * created without a device but they will NOT have access to the server.
	 * 
	 * @param device
	 *            The device that controls this feature.
	 */
	public FeatureSupport(Device device) {
		super();
		this.device = device;
	}

	/**
	 * Returns the method (READ, UPDATE..) that this feature uses to make the
	 * request.
	 */
	protected abstract RESTService.Operation getOperationType();

	/**
	 * Transform the Map result from the call into a result object.
	 * 
	 * @param result
	 */
	protected abstract Object transform(Map result) throws DeviceException;

	/**
	 * Execute a call by the REST Interface provided by AdvanNet and returns the
	 * result transformed by each feature support implementation.
	 * 
	 * @param parameters
	 *            Additional parameters for the feature.
	 * @return null if the feature does not define a returning value or if the
	 *         operation type cannot be handled. Else an object transformed by
	 *         each feature implementation.
	 */
	public Object execute(Map<String, Object> parameters)
			throws DeviceException {
		try {
			// READ builds the request path with the parameter values and maps the response through
			// transform. UPDATE builds the path without them and sends the whole parameter map as
			// the body. Any other operation is logged and returns null.
			RESTService.Operation op = this.getOperationType();
			if (RESTService.Operation.READ.equals(op)) {
				// parameters may be null here, as SensorFeature.execute() passes; createURL then
				// adds nothing.
				String url = this
						.createURL("/devices/{0}/{1}/{2}",
								parameters);
				if (log.isDebugEnabled())
					log.debug("Feature url: " + url);
				return this.transform(AdvanNetLibUtil.getResourceAsMap(
						this.device, url));

			} else if (RESTService.Operation.UPDATE.equals(op)) {
				// Null here keeps the parameters out of the path; they travel only in the body.
				String url = this
						.createURL(
								"/devices/{0}/{1}/{2}",
								null);
				if (log.isDebugEnabled())
					log.debug("Feature url: " + url);
				AdvanNetLibUtil.putResourceAsMap(this.device, url, parameters);
				return null;
			} else {
				LogUtil.logWithFrequency(
						this.getClass().getName() + "UNKNOWN_OP_TYPE", 200, log,
						"Cannot handle REST op [" + op + "] for feature: "
								+ this, 2);
				return null;
			}
		} catch (MalformedURLException e) {
			// Each checked failure is reported to the device when it is a DefaultDevice, then
			// wrapped in a DeviceException with an error code. A device of another type, or null,
			// skips the report.
			if (this.device instanceof DefaultDevice) {
				((DefaultDevice) this.device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}

			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.URL, e);
		} catch (IOException e) {
			if (this.device instanceof DefaultDevice) {
				((DefaultDevice) this.device).reportException(e, AdvanNetConstants.ERROR.IO);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.IO, e);
		} catch (XMapParseException e) {
			if (this.device instanceof DefaultDevice) {
				((DefaultDevice) this.device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.PARSING, e);
		} catch (AdvanNetMessageException e) {
			if (this.device instanceof DefaultDevice) {
				((DefaultDevice) this.device).reportException(e);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.STATUS, e);
		} catch (XMapDumpException e) {
			if (this.device instanceof DefaultDevice) {
				((DefaultDevice) this.device).reportException(e, AdvanNetConstants.ERROR.FORMAT);
			}
			throw new DeviceException(this.device,
					AdvanNetConstants.ERROR.PARSING, e);
		}

	}

	/**
	 * creates the resource url for the action from the device id, the feature
	 * type, the feature number and the parameter values.
	 * 
	 * @param urlDeviceFeatureExec
	 * @param params
	 * @return the resource url.
	 */
	private String createURL(String urlDeviceFeatureExec,
			Map<String, Object> params) {

		// Values are joined in map iteration order, which a HashMap does not fix, so with more
		// than one entry the order is arbitrary. Every value must be non-null, or toString throws.
		StringBuffer sb = new StringBuffer("");
		if (params != null)
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				sb.append(entry.getValue().toString());
				sb.append("/");
			}

		// Drops the trailing slash: values 3 and "on" give "3/on".
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		// Needs a device. A feature built without one throws NullPointerException here.
		return AdvanNetLibUtil.replaceVars(urlDeviceFeatureExec, this.device
				.getID(), this.getType().toString(), this
				.getFeatureNumber(), sb.toString());

	}

	/***************************** METHODS FROM Device Feature ***************************/
	public String getId() {
		return id;
	}
	
	@Override
	public DeviceFeature.Type getType() {
		return type;
	}

	public Class getFeatureClass() {
		return this.getClass();
	}

	public int getFeatureNumber() {
		return number;
	}

	public Collection<String> getParameters() {
		// Returns the live key set of params.
		return params.keySet();
	}

	public List<Object> getOptions(String param) {
		// Returns null for a parameter that was never defined.
		return params.get(param);
	}

	/***************************** XMapMarshallable Interface ***************************/
	@Override
	public Map toXMap() {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		this.number = XMLMarshallableUtil.getInt(m, "number");
		this.id = XMLMarshallableUtil.getString(m, "id");
		this.type = XMLMarshallableUtil.getEnum(m, "type", DeviceFeature.Type.class);
		
		// params:
		// <options>
		//   <option name="" options=""/>
		// </options>
		List<Map> l = XMapUtil.getMultipleChild(m, "options", "option");
		// Entries are added to the existing params, and a repeated name replaces the earlier list.
		// Entries without a name or values are logged and skipped.
		if (l != null) {

			for (Map optionsMap : l) {
				String name = XMLMarshallableUtil.getString(optionsMap, "name");
				String values = XMLMarshallableUtil.getString(optionsMap,
						"options");
				if (ObjectHelper.isVoid(name) || ObjectHelper.isVoid(values)) {
					LogUtil.logWithFrequency(this.getClass().getName()
							+ "OPTIONS_ERROR", 200, log,
							"Feature options not defined " + optionsMap, 3);
					continue;
				}
				// A value such as "1,2,3" is split on commas into three options.
				List<String> valuesList = StringUtil.toList(values, ",");
				List<Object> oo = new ArrayList<Object>();
				for (String s : valuesList) {
					oo.add(ObjectHelper.figureOutObject(s, Integer.class,
							Double.class, String.class));
				}
				this.params.put(name, oo);
			}
		}

	}

	public void addHiddenAttribute(String att) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void addHiddenAttributes(Collection<String> atts) {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public DeviceAction getAction() {
		// By default a feature supports does not have an action
		return null;
	}

	// ---------------- object methods ---------------------- */

	@Override
	public String toString() {
		// Both parts print as null before fromXMap has run.
		return this.getId() + ":" + this.getType();
	}
}
