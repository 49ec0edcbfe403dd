/*
 * Takes a one-time snapshot of the current client's user id, client id, license flags and last
 * stored server response code at construction, and maps that code to an HttpResponse value on
 * request. The registration and coverage checks instead query the repositories on every call.
 * Without a running core the snapshot keeps its defaults: null ids and license, and response code
 * 0.
 */
package ch.dorlevan.meltemex.lib;

import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

public class ServerConfiguration
{
	public String userId = null;
	public String clientId = null;
	public License license = null;
	/**
	 * Stays 0 unless the constructor finds a core; 0 maps to ResponseUnknown.
	 */
	public int lastServerResponseCode = 0;

	public ServerConfiguration()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			Client clientEntity = core.repositories.clientService.getCurrentClient();
			userId = clientEntity != null ? clientEntity.getUserId() : null;
			clientId = core.repositories.configService.getClientId();
	
			license = new License();

			Long i = Preferences.lastSendLogCheckCache;
			// A missing preference defaults to 200, so a fresh install reports ResponseOk.
			lastServerResponseCode = Preferences.getInt("last_server_response_code", 200, SdkCore.instance.context);
		}
	}
	
	public String getUserId()
	{
		return userId;
	}

	public String getClientId() { return clientId; }
	
	public boolean isClientRegistered()
	{
		final SdkCore core = SdkCore.instance;
		if(core != null){
			Client clientEntity = core.repositories.clientService.getCurrentClient();
			// A client that exists but has no status, or any status other than Registered, counts
			// as not registered.
			return clientEntity != null && clientEntity.getStatus() != null && clientEntity.getStatus() == Client.Status.Registered;
		}
		return false;
	}
	
	public boolean isGlobalCoverageAvailable()
	{	
		final SdkCore core = SdkCore.instance;
		if(core != null){
			Client clientEntity = core.repositories.clientService.getCurrentClient();
			if(clientEntity != null){
				Config configEntity = core.repositories.configService.getOrCreateConfig(clientEntity.getInstallId());
				// Coverage is available for any heat-map setting except NotAllowed; a missing
				// setting counts as unavailable.
				return configEntity.getAllowHeatMapRequests() != null && configEntity.getAllowHeatMapRequests() != Config.HeatMapRequest.NotAllowed;
			}
		}
		return false;
	}

	public Types.HttpResponse getLastServerResponseCode()
	{
		Types.HttpResponse res = null;
		// Codes not listed here, including the 0 default and codes such as 201 or 504, map to
		// ResponseUnknown. For example, 436 gives ResponseInvalidInstallId.
		switch(lastServerResponseCode)
		{
			case 200:
				res = Types.HttpResponse.ResponseOk;
				break;
			case 400:
				res = Types.HttpResponse.ResponseInvalidRequest;
				break;
			case 401:
				res = Types.HttpResponse.ResponseUnauthorized;
				break;
			case 404:
				res = Types.HttpResponse.ResponseNotFound;
				break;
			case 427:
				res = Types.HttpResponse.ResponseInvalidXml;
				break;
			case 436:
				res = Types.HttpResponse.ResponseInvalidInstallId;
				break;
				
			case 440:
				res = Types.HttpResponse.ResponseTooManyRegisteredUsers;
				break;
			case 442:
				res = Types.HttpResponse.ResponseMissingMessages;
				break;
			case 445:
				res = Types.HttpResponse.ResponseInvalidAccessToCompany;
				break;
			case 447:
				res = Types.HttpResponse.ResponseUserBlacklisted;
				break;
			case 464:
				res = Types.HttpResponse.ResponseUserProfileIncompatiblity;
				break;
			case 480:
				res = Types.HttpResponse.ResponseUnsupportedDevice;
				break;
			case 481:
				res = Types.HttpResponse.ResponseUnsupportedOperator;
				break;
			case 406:
				res = Types.HttpResponse.ResponseAlreadyRegistered;
				break;
			case 500:
				res = Types.HttpResponse.ResponseInternalServerException;
				break;
			case 503:
				res = Types.HttpResponse.ResponseServerTemporarilyUnavailable;
				break;
			case 502:
				res = Types.HttpResponse.ResponseServerNotAvailable;
				break;
			default:
				res = Types.HttpResponse.ResponseUnknown;
				break;
		}
		return res;
	}

	public License getLicense() { return license; }

}
