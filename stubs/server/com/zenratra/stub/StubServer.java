/*
 * Stand-in for the game's auth and archive servers: an HTTP server on 127.0.0.1 that keeps users,
 * social bindings and archives in memory and answers the SDK's protobuf posts from what they
 * carry. start() points the SDK's server settings at it.
 */
package com.zenratra.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenratra.auth.r.Auth;
import com.zenratra.storage.r.Storage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** The path of every request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Auth.AuthUserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, String> bindings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, ByteString>> archives = new ConcurrentHashMap<>();
    private final HttpServer server;

    private static class NotFound extends Exception {
        NotFound(String what) {
            super(what + " not found");
        }
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts a server on a free port and points zenratra.auth.url and zenratra.storage.url at it. */
    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        String base = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        System.setProperty("zenratra.auth.url", base + "/users/");
        System.setProperty("zenratra.storage.url", base + "/archive/");
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        byte[] reply;
        try {
            reply = answer(path, exchange.getRequestBody().readAllBytes());
        } catch (NotFound e) {
            status = 404;
            reply = e.getMessage().getBytes();
        } catch (InvalidProtocolBufferException e) {
            status = 400;
            reply = e.getMessage().getBytes();
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] answer(String path, byte[] body) throws NotFound, InvalidProtocolBufferException {
        switch (path) {
            case "/users/register": {
                Auth.AuthRegRequest request = Auth.AuthRegRequest.parseFrom(body);
                Auth.AuthUserInfo user = newUser(request.getCountryCode());
                return Auth.AuthRegResponse.newBuilder().setUserId(user.getUserId()).build().toByteArray();
            }
            case "/users/login":
                return user(Auth.AuthLoginRequest.parseFrom(body).getUserId()).toByteArray();
            case "/users/sociallogin": {
                Auth.AuthSocialRequest request = Auth.AuthSocialRequest.parseFrom(body);
                String binding = request.getSocialType() + "/" + request.getSocialAccount();
                if (!bindings.containsKey(binding)) {
                    bindings.put(binding, newUser(request.getCountryCode()).getUserId());
                }
                return user(bindings.get(binding)).toByteArray();
            }
            case "/users/bind": {
                Auth.AuthBindRequest request = Auth.AuthBindRequest.parseFrom(body);
                bindings.put(request.getSocialType() + "/" + request.getSocialAccount(),
                        user(request.getUserId()).getUserId());
                return new byte[0];
            }
            case "/users/sociallogout": {
                Auth.AuthSocialLogoutRequest request = Auth.AuthSocialLogoutRequest.parseFrom(body);
                if (bindings.remove(request.getSocialType() + "/" + request.getSocialAccount()) == null) {
                    throw new NotFound("binding");
                }
                return new byte[0];
            }
            case "/users/update": {
                Auth.AuthUpdateRequest request = Auth.AuthUpdateRequest.parseFrom(body);
                Auth.AuthUserInfo.Builder user = user(request.getUserId()).toBuilder();
                if (!request.getUserName().isEmpty()) user.setUserName(request.getUserName());
                if (!request.getUserIcon().isEmpty()) user.setUserIcon(request.getUserIcon());
                if (!request.getCountryCode().isEmpty()) user.setCountryCode(request.getCountryCode());
                users.put(request.getUserId(), user.build());
                return new byte[0];
            }
            case "/users/fetch": {
                Auth.AuthFetchResponse.Builder reply = Auth.AuthFetchResponse.newBuilder();
                for (String id : Auth.AuthFetchRequest.parseFrom(body).getUserIdsList()) {
                    if (users.containsKey(id)) reply.addUserInfos(users.get(id));
                }
                return reply.build().toByteArray();
            }
            case "/archive/save": {
                Storage.StorageSaveRequest request = Storage.StorageSaveRequest.parseFrom(body);
                archive(request.getUserId(), request.getBundleId()).putAll(request.getArchiveMap());
                return new byte[0];
            }
            case "/archive/fetch": {
                Storage.StorageFetchRequest request = Storage.StorageFetchRequest.parseFrom(body);
                Map<String, ByteString> archive = archive(request.getUserId(), request.getBundleId());
                Storage.StorageFetchResponse.Builder reply = Storage.StorageFetchResponse.newBuilder();
                for (String key : request.getArchiveKeysCount() == 0 ? archive.keySet() : request.getArchiveKeysList()) {
                    if (archive.containsKey(key)) reply.putArchive(key, archive.get(key));
                }
                return reply.build().toByteArray();
            }
            case "/archive/delete": {
                Storage.StorageDeleteRequest request = Storage.StorageDeleteRequest.parseFrom(body);
                archive(request.getUserId(), request.getBundleId()).keySet().removeAll(request.getArchiveKeysList());
                return new byte[0];
            }
            default:
                throw new NotFound(path);
        }
    }

    private Auth.AuthUserInfo newUser(String countryCode) {
        Auth.AuthUserInfo user = Auth.AuthUserInfo.newBuilder()
                .setUserId(UUID.randomUUID().toString()).setCountryCode(countryCode).build();
        users.put(user.getUserId(), user);
        return user;
    }

    private Auth.AuthUserInfo user(String id) throws NotFound {
        Auth.AuthUserInfo user = users.get(id);
        if (user == null) {
            throw new NotFound("user " + id);
        }
        return user;
    }

    private Map<String, ByteString> archive(String userId, String bundleId) {
        return archives.computeIfAbsent(userId + "@" + bundleId, key -> new ConcurrentHashMap<>());
    }
}
