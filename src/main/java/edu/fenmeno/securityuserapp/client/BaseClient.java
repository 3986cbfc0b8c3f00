/*
 * Holds the HTTP plumbing shared by the client classes. Each helper resolves a relative path
 * against the base resource, posts a request, and hands the response to a status check before any
 * entity is read. Helper names give the request body and the result: form data, a JSON entity or
 * nothing in, and a decoded entity or nothing out. Entity-returning helpers expect 200 OK and the
 * no-result helpers expect 204 No Content. A 401 is always reported as session expiry, and any
 * other mismatch as a RequestException carrying the status.
 */
package edu.fenmeno.securityuserapp.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public abstract class BaseClient {

    /**
     * Header name under which every token-taking helper sends the caller's token.
     */
    protected static final String HEADER_PARAM_USER_TOKEN = "usertoken";
    private WebResource baseResource;

    public BaseClient(WebResource baseResource) {
        this.baseResource = baseResource;
    }

    /**
     * This is the only helper that sends no token header; the login and LDAP calls use it.
     */
    protected <T> T postFormInEntityOut(String relativePath, MultivaluedMap formData, Class<T> responseClassType) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        // Asking for a ClientResponse rather than the target type lets the status be checked
        // before the body is decoded. Jersey would otherwise raise its own exception on an error
        // status.
        ClientResponse response = wr.accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, formData);

        checkResponseStatusCode(response, Response.Status.OK.getStatusCode());

        return response.getEntity(responseClassType);
    }

    protected <T> T postFormInEntityOut(String relativePath, String userToken, MultivaluedMap formData, Class<T> responseClassType) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, formData);

        checkResponseStatusCode(response, Response.Status.OK.getStatusCode());

        return response.getEntity(responseClassType);
    }

    protected void postFormInNothingOut(String relativePath, String userToken, MultivaluedMap formData) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, formData);

        checkResponseStatusCode(response, Response.Status.NO_CONTENT.getStatusCode());
    }

    protected <T> T postEntityInEntityOut(String relativePath, String userToken, Object postEntity, Class<T> responseClassType) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        // Setting the content type to JSON sends the entity object serialized as JSON rather than
        // as a form.
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, postEntity);

        checkResponseStatusCode(response, Response.Status.OK.getStatusCode());

        return response.getEntity(responseClassType);
    }

    protected <T> T postNothingInEntityOut(String relativePath, String userToken, Class<T> responseClassType) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        // The request is posted with no body at all, so only the token and Accept headers go out.
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class);

        checkResponseStatusCode(response, Response.Status.OK.getStatusCode());

        return response.getEntity(responseClassType);
    }

    protected void postEntityInNothingOut(String relativePath, String userToken, Object postEntity) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        // No Accept header is set here, since no reply body is read.
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, postEntity);

        checkResponseStatusCode(response, Response.Status.NO_CONTENT.getStatusCode());
    }

    protected void postNothingInNothingOut(String relativePath, String userToken) throws SessionExpiredClientException, RequestException {
        WebResource wr = baseResource.path(relativePath);
        ClientResponse response = wr.header(HEADER_PARAM_USER_TOKEN, userToken).post(ClientResponse.class);

        checkResponseStatusCode(response, Response.Status.NO_CONTENT.getStatusCode());
    }

    //TODO the entityOut methods should also display error messages if they get them
    private void checkResponseStatusCode(ClientResponse response, int expectedStatusCode) throws SessionExpiredClientException, RequestException {
        int statusCode = response.getStatus();
        // The 401 check comes first, so it wins over the expected code. Expecting 204 and
        // receiving 401 throws SessionExpiredClientException, while expecting 204 and receiving
        // 200 throws RequestException(200).
        if (statusCode == Response.Status.UNAUTHORIZED.getStatusCode()) {
            response.close();
            throw new SessionExpiredClientException();
        } else if (statusCode != expectedStatusCode) {
            response.close();
            throw new RequestException(statusCode);
        }
    }
}
