/*
 * Builds the five service clients, all sharing one base WebResource, so every request path
 * resolves under the same root URL. The root is either built from a host and port with Jackson
 * JSON support, or supplied ready-made by the caller.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import edu.fenmeno.securityuserapp.api.interfaces.AuthenticationInterface;
import edu.fenmeno.securityuserapp.api.interfaces.GroupMgmtInterface;
import edu.fenmeno.securityuserapp.api.interfaces.PermissionMgmtInterface;
import edu.fenmeno.securityuserapp.api.interfaces.ResourceMgmtInterface;
import edu.fenmeno.securityuserapp.api.interfaces.UserMgmtInterface;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

public class ClientFactory {
    private WebResource baseResource;

    public ClientFactory(String host, int port) {
        DefaultClientConfig config = new DefaultClientConfig();
        // Registering the Jackson provider lets the client decode JSON replies into Group, User
        // and the other types, and serialize entity bodies as JSON.
        config.getClasses().add(JacksonJsonProvider.class);
        Client c = Client.create(config);

        // The scheme is always plain http and the path always ends in /securityuserapp/api, so a
        // client path such as /login resolves beneath it. For port 8080 the port segment becomes
        // :8080.
        baseResource = c.resource(String.format("http://%s:%s/securityuserapp/api", host, port));
    }

    /**
     * Takes a preconfigured resource, so the Jackson setup above is skipped and whatever providers
     * the resource already has are used.
     */
    public ClientFactory(WebResource baseResource) {
        this.baseResource = baseResource;
    }

    public AuthenticationInterface buildAuthenticationClient() {
        return new AuthenticationClient(baseResource);
    }

    public ResourceMgmtInterface buildResourceMgmtClient() {
        return new ResourceMgmtClient(baseResource);
    }

    public PermissionMgmtInterface buildPermissionMgmtClient() {
        return new PermissionMgmtClient(baseResource);
    }

    public GroupMgmtInterface buildGroupMgmtClient() {
        return new GroupMgmtClient(baseResource);
    }

    public UserMgmtInterface buildUserMgmtClient() {
        return new UserMgmtClient(baseResource);
    }
}
