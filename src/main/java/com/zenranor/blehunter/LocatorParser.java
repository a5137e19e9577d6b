/*
 * Turns server JSON text into the app's model objects. Every public method hands its text to one
 * generic parse helper, which uses the Gson from GuideParser. List methods pass a TypeToken's
 * type, so Gson keeps the element type that erasure would otherwise lose. Callers must check the
 * result for null before using it.
 */
package com.zenranor.blehunter;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.db.entity.ShareUserInfo;
import com.zenranor.blehunter.entity.FriendRequest;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.PushMessage;
import com.zenranor.blehunter.entity.SafeRegion;

import app.shared.core.model.DeviceInfo;
import f.j.a.GuideParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's JSON for locators, tags, products, safe regions, requests, shares and push
 * messages, with the app's one Gson. Malformed JSON gives null.
 */
public class LocatorParser {

    public static Locator parseLocator(String json) {
        return parse(json, Locator.class);
    }

    public static ArrayList<Locator> parseLocators(String json) {
        // The anonymous TypeToken subclass keeps ArrayList<Locator> at runtime; passing
        // ArrayList.class instead would give Gson's generic map objects as elements.
        return parse(json, new TypeToken<ArrayList<Locator>>() {}.getType());
    }

    public static List<Nut> parseNuts(String json) {
        return parse(json, new TypeToken<List<Nut>>() {}.getType());
    }

    public static List<DeviceInfo> parseProducts(String json) {
        return parse(json, new TypeToken<List<DeviceInfo>>() {}.getType());
    }

    public static ArrayList<SafeRegion> parseSafeRegions(String json) {
        return parse(json, new TypeToken<ArrayList<SafeRegion>>() {}.getType());
    }

    public static ArrayList<FriendRequest> parseFriendRequests(String json) {
        return parse(json, new TypeToken<ArrayList<FriendRequest>>() {}.getType());
    }

    public static List<ShareUserInfo> parseShareRecords(String json) {
        return parse(json, new TypeToken<List<ShareUserInfo>>() {}.getType());
    }

    public static PushMessage parsePush(String json) {
        return parse(json, PushMessage.class);
    }

    /**
     * T is inferred from the caller's return type and never checked against type, so a mismatch
     * would surface only as a cast failure in the caller.
     */
    private static <T> T parse(String json, Type type) {
        try {
            return GuideParser.getGson().fromJson(json, type);
        } catch (JsonParseException e) {
            // Gson's JsonSyntaxException for malformed text is a JsonParseException, so it ends
            // here; other runtime exceptions still propagate.
            return null;
        }
    }
}
