/*
 * Reads or writes one runtime parameter of a target through the server data proxy. GET returns 404
 * when the proxy has no value for the name. PUT first brings the body into a JSON object, then
 * dispatches on the parameter name to one of four proxy setters. Setter failures become 500, and
 * names that match no setter become 404.
 */
package de.tordelia.wizepanel.upi.res.target;

import static de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE;

import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the REST interface for:
 * /target/{target_id}/params/{param_name}
 * GET     value of a single runtime parameter
 * PUT     set a single runtime parameter
 */

@Path ( "target/{target_id}/params/{param_name}" )
public class WpUpiTargetResParamsMore
	{
	@GET
	@Produces ( MediaType.TEXT_PLAIN )
	public String get ( @PathParam ( "target_id" ) int targetId, @PathParam ( "param_name" ) String paramName )
		{
		String response = new WpUpiServerDataProxy ().getWizepanelParam ( targetId, paramName );

		// A null result is treated as an unknown parameter name, not as an empty value.
		if ( response != null )
			return response;
		else
			{
			Response r = Response.status ( Status.NOT_FOUND ).entity ( ErrorCodes.WP_SERV_UNKNOWN_METHOD.name ()).type ( MediaType.TEXT_PLAIN ).build ();
			throw new WebApplicationException ( r );
			}
		}


	@PUT
	@Produces ( MediaType.TEXT_PLAIN )
	public String put ( @PathParam ( "target_id" ) int targetId, @PathParam ( "param_name" ) String paramName, String payload )
		{
		JSONObject payloadJson;
		// payload is either a JSON object holding the value or the plain value itself
		try
			{
			payloadJson = new JSONObject ( payload );
			// This lookup throws if the value key is missing, so valid JSON without that key is
			// also treated as a plain value and wrapped whole below.
			payloadJson.get ( RESPAR_TARGET_VALUE.toString ());
			}
		catch ( JSONException e )
			{
			// For example, the body 90 fails to parse as an object and becomes an object whose
			// value entry is the string "90".
			payloadJson = new JSONObject ();
			try
				{
				payloadJson.put ( RESPAR_TARGET_VALUE.toString (), payload );
				}
			catch ( JSONException e1 )
				{
				}
			}

		try
			{
			// Latency and screen update method receive the whole JSON text, while rotation and
			// name extract only the value entry.
			if ( paramName.equals ( "latency" ))
				{
				return new WpUpiServerDataProxy ().setWizepanelWakeupTime ( targetId, payloadJson.toString ());
				}
			else if ( paramName.equals ( "rotation" ))
				{
				// getInt converts a wrapped numeric string such as "90" to 90; a non-numeric value
				// throws and is reported as 500.
				int rotation = payloadJson.getInt ( RESPAR_TARGET_VALUE.toString ());
				new WpUpiServerDataProxy ().setWizepanelRotation ( targetId, rotation );
				return "";
				}
			else if ( paramName.equals ( UpiRoutingNaming.UpiRoutingTargetParams.NAME.toString ()))
				{
				new WpUpiServerDataProxy ().setWizepanelName ( targetId, payloadJson.getString ( RESPAR_TARGET_VALUE.toString ()));
				return "";
				}
			else if ( paramName.equals ( UpiRoutingNaming.UpiRoutingTargetParams.SCREEN_UPDATE_METHOD.toString ()))
				{
				return new WpUpiServerDataProxy ().setWizepanelScreenUpdateMethod ( targetId, payloadJson.toString ());
				}
			}
		catch ( Exception e )
			{
			Response r = Response.status ( Status.INTERNAL_SERVER_ERROR ).entity ( e.getMessage ()).type ( MediaType.TEXT_PLAIN ).build ();
			throw new WebApplicationException ( r );
			}
		// Reached only when the name matches none of the four branches above.
		Response r = Response.status ( Status.NOT_FOUND ).entity ( ErrorCodes.WP_SERV_UNKNOWN_METHOD.name ()).type ( MediaType.TEXT_PLAIN ).build ();
		throw new WebApplicationException ( r );
		}
	}
