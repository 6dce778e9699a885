/*
 * Talks over HTTP to a repository sharing service on behalf of one repository GUID. Each call
 * builds a request through the URL source with a compact JSON body. The typed calls go through
 * execute, which checks status and content type, unwraps the JSON envelope and turns any failure
 * into a ServiceException. The constructor already makes a network call to the info endpoint, so
 * creating a client fails when the service is unreachable. Sync calls all post to the sync
 * endpoint and differ only in which sub-request they set, while download streams the raw body to a
 * caller-supplied reader.
 */
package com.alvero.youmonitor.server;

import com.alvero.dialog.json.GsonHolder;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.http.MediaType;
import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.server.protocol.Envelope;
import com.alvero.youmonitor.server.protocol.Message;
import com.alvero.youmonitor.server.protocol.RangesResponse;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;
import com.alvero.youmonitor.server.protocol.RepositoryList;
import com.alvero.youmonitor.server.protocol.ServerInfo;
import com.alvero.youmonitor.server.protocol.ServiceError;
import com.alvero.youmonitor.server.protocol.SyncRequest;
import com.alvero.youmonitor.server.protocol.SyncWindowResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepositoryClient {

    /**
     * Fetched once in the constructor and read only by toString, for the server's name.
     */
    private final ServerInfo serverInfo;
    @NotNull private final UrlSource factory;
    @NotNull private final String myRepositoryGuid;

    public RepositoryClient(@NotNull final UrlSource factory, @NotNull String repositoryGuid) {
        this.factory = factory;
        this.myRepositoryGuid = repositoryGuid;
        // Needs factory assigned first, since newRequest opens the URL through it; any failure
        // here escapes the constructor as a ServiceException.
        this.serverInfo = execute(Endpoints.INFO_PATH, null, ServerInfo.class);
    }

    @NotNull
    private HttpRequest newRequest(@NotNull String path, @Nullable Message messageObject) {
        HttpRequest response = factory.openUrl(path);
        String content = messageObject != null
                ? GsonHolder.compactGson.toJson(messageObject)
                : "";
        response.setContent(content);
        return response;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private <T extends Message> T execute(
            @NotNull String path,
            @Nullable Message messageObject,
            @NotNull Class<T> resultType
    ) {
        HttpRequest response = newRequest(path, messageObject);
        try {
            T result;
            // Status checks run before anything reads the body: 401, 403 and 404 get their own
            // messages, and every other non-200 code gets a generic one.
            int responseCode = response.execute();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ServiceException("Error code 401: unauthorized", null, response);
            }
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ServiceException("Error code 403: forbidden", null, response);
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ServiceException("Error code 404: not found", null, response);
            }
            if (responseCode != HttpStatus.OK.code) {
                throw new ServiceException("Error code " + responseCode, null, response);
            }
            String mediaType = response.getContentType();
            // A substring test, so a content type with parameters such as a charset still passes.
            if (!mediaType.contains(MediaType.APPLICATION_JSON.type)) {
                    throw new ServiceException("Unexpected response type", null, response);
            }
            String content = response.getContent();
            Envelope envelope = GsonHolder.compactGson.fromJson(content, Envelope.class);
            if (envelope == null) {
                throw new ServiceException("Null result", null, response);
            }
            ServiceError error = envelope.getError();
            // An error in the envelope wins over any message it may also carry.
            if (error != null) {
                throw new ServiceException(
                        "Service error code " + error.code + ": " + error.myMessage,
                        null,
                        response
                );
            }
            result = envelope.parseMessage(resultType, GsonHolder.compactGson);
            if (result == null) {
                throw new ServiceException("Null message", null, response);
            }
            return result;
        } catch (Exception ex) {
            throw toServiceException(ex, response);
        }
    }

    @NotNull
    private ServiceException toServiceException(@NotNull Throwable error, @NotNull HttpRequest response) {
        Log.error(error);
        if (error instanceof ServiceException) {
            Log.info("Status code=" + response.getStatusCode() + "; content=" + response.getContent());
            return (ServiceException) error;
        } else if (error instanceof UnknownHostException) {
            return new ServiceException(
                    "Cannot connect to host " + response.getBaseUri().getHost(),
                    error,
                    response
            );
        } else {
            return new ServiceException(
                    "Cannot connect to repository sharing service running at " + response.getBaseUri().getHost(),
                    error,
                    response
            );
        }
    }

    @NotNull
    public RepositoryList listRepositories() {
        return execute(Endpoints.REPOSITORIES_PATH, null, RepositoryList.class);
    }

    @NotNull
    public RepositoryInfo fetchRepository() {
        // Each sync call sends the repository GUID with exactly one sub-request set, and that
        // sub-request tells the service what to return.
        SyncRequest request = new SyncRequest(myRepositoryGuid);
        request.infoRequest = new SyncRequest.InfoRequest();
        return execute(Endpoints.SYNC_PATH, request, RepositoryInfo.class);
    }

    @NotNull
    public RangesResponse fetchRangeHashes(long[] ranges) {
        SyncRequest request = new SyncRequest(myRepositoryGuid);
        request.rangesRequest = new SyncRequest.RangesRequest(ranges);
        return execute(Endpoints.SYNC_PATH, request, RangesResponse.class);
    }

    @NotNull
    public SyncWindowResponse fetchRange(long windowSize, long start) {
        SyncRequest request = new SyncRequest(myRepositoryGuid);
        request.windowRequest = new SyncRequest.WindowRequest(windowSize, start);
        return execute(Endpoints.SYNC_PATH, request, SyncWindowResponse.class);
    }

    /**
     * Bypasses execute because the body is raw file bytes, not an envelope; a connection handler
     * hands the stream to the reader.
     */
    public final void download(@NotNull String file, @NotNull ResponseReader<InputStream> resultType) throws IOException {
        SyncRequest request = new SyncRequest(myRepositoryGuid);
        request.fileRequest = new SyncRequest.FileRequest(file);
        HttpRequest response = newRequest(Endpoints.SYNC_PATH, request);
        response.setConnectionHandler(connection -> {
            // A non-200 status raises an unchecked exception carrying content type, status and
            // body instead of a ServiceException, and the reader is then never called.
            int responseCode = response.getStatusCode();
            if (responseCode != HttpStatus.OK.code) {
                throw new RuntimeException(
                        "Request failed: type=" + response.getContentType()
                                + "; statusCode=" + responseCode
                                + "; content=" + response.getContent()
                );
            }
            // try-with-resources closes the stream once the reader returns or throws, so the
            // reader must finish with it inside accept.
            try (InputStream in = connection.getInputStream()) {
                resultType.accept(in);
            }
        });
        response.execute();
    }

    @Override
    public String toString() {
        return "YmController@" + Integer.toHexString(hashCode()) +
                "{uri=" + factory.getUrl() +
                "; repository=" + myRepositoryGuid +
                "; server=" + serverInfo.myName +
                '}';
    }

    /**
     * Lets a consumer throw IOException while reading the downloaded stream, which
     * java.util.function.Consumer does not allow.
     */
    public static interface ResponseReader<T> {

        void accept(T t) throws IOException;
    }
}
