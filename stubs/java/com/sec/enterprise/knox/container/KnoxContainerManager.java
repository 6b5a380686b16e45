/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.container.KnoxContainerManager. Not the real
 * SDK: containers are StandInDevice.Space objects in StandInDevice.current().containers (ids from
 * 100; a removed one stays listed there with status -1). createContainer makes the container at
 * once (status 91) and sends "com.samsung.knox.container.creation.status" (extras requestId, code =
 * container id) to the device context's package. Configuration types: the built-in "knox-b2b" plus
 * those added with addConfigurationType.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.ExchangeAccountPolicy;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.StandInDevice;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KnoxContainerManager {

    private static final String DEFAULT_TYPE = "knox-b2b";
    /** Error codes as the app maps them. */
    private static final int ERROR_NO_CONFIGURATION_TYPE = -1005;
    private static final int ERROR_MAX_LIMIT_REACHED = -1012;
    /** Answered by removeContainer for an unknown container. */
    private static final int ERROR_NO_SUCH_CONTAINER = -1;

    private final StandInDevice.Space space;

    public KnoxContainerManager(StandInDevice.Space space) {
        this.space = space;
    }

    private static Map<String, KnoxConfigurationType> types(StandInDevice device) {
        synchronized (device.configurationTypes) {
            if (!device.configurationTypes.containsKey(DEFAULT_TYPE)) {
                device.configurationTypes.put(DEFAULT_TYPE, new KnoxConfigurationType(DEFAULT_TYPE));
            }
        }
        return device.configurationTypes;
    }

    private static StandInDevice.Space container(int id) {
        StandInDevice.Space s = StandInDevice.current().containers.get(id);
        return s != null && s.status != -1 ? s : null;
    }

    /** Ids of the existing containers (empty list if none). */
    public static List<Integer> getContainers() {
        List<Integer> ids = new ArrayList<Integer>();
        Map<Integer, StandInDevice.Space> containers = StandInDevice.current().containers;
        synchronized (containers) {
            for (Map.Entry<Integer, StandInDevice.Space> e : containers.entrySet()) {
                if (e.getValue().status != -1) {
                    ids.add(e.getKey());
                }
            }
        }
        return ids;
    }

    /** 0 = removed. */
    public static int removeContainer(int containerId) {
        StandInDevice.Space s = container(containerId);
        if (s == null) {
            return ERROR_NO_SUCH_CONTAINER;
        }
        s.status = -1;
        s.device.record("removeContainer " + containerId);
        return 0;
    }

    /** A request id (>= 0) or an error code (< 0); one container at a time. */
    public static int createContainer(String typeName) {
        StandInDevice device = StandInDevice.current();
        KnoxConfigurationType type = typeName == null ? null : types(device).get(typeName);
        if (type == null) {
            return ERROR_NO_CONFIGURATION_TYPE;
        }
        if (!getContainers().isEmpty()) {
            return ERROR_MAX_LIMIT_REACHED;
        }
        int containerId;
        synchronized (device.containers) {
            containerId = 100 + device.containers.size();
            StandInDevice.Space s = new StandInDevice.Space(device, true);
            s.type = type;
            device.containers.put(containerId, s);
        }
        int requestId = (int) device.nextId();
        device.record("createContainer " + typeName + " request " + requestId + " container " + containerId);
        Context c = device.context;
        if (c != null) {
            Intent status = new Intent("com.samsung.knox.container.creation.status");
            status.setPackage(c.getPackageName());
            status.putExtra("requestId", requestId);
            status.putExtra("code", containerId);
            c.sendBroadcast(status);
        }
        return requestId;
    }

    /** false if the type has no name or a type of that name exists. */
    public static boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        if (type == null || type.getName() == null) {
            return false;
        }
        Map<String, KnoxConfigurationType> types = types(StandInDevice.current());
        synchronized (types) {
            if (types.containsKey(type.getName())) {
                return false;
            }
            types.put(type.getName(), type);
        }
        return true;
    }

    /** false for unknown types and the built-in "knox-b2b". */
    public static boolean removeConfigurationType(String name) {
        if (DEFAULT_TYPE.equals(name)) {
            return false;
        }
        return types(StandInDevice.current()).remove(name) != null;
    }

    /** The type the container was made from, null for an unknown container. */
    public static KnoxConfigurationType getConfigurationType(int containerId) {
        StandInDevice.Space s = container(containerId);
        return s == null ? null : s.type;
    }

    public static KnoxConfigurationType getConfigurationTypeByName(String name) {
        return types(StandInDevice.current()).get(name);
    }

    /** 91 active, -1 removed. */
    public int getStatus() {
        return space.status;
    }

    public ApplicationPolicy getApplicationPolicy() { return new ApplicationPolicy(space); }
    public BasePasswordPolicy getBasePasswordPolicy() { return new BasePasswordPolicy(space); }
    public PasswordPolicy getPasswordPolicy() { return new PasswordPolicy(space); }
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() { return new ContainerConfigurationPolicy(space); }
    public EmailAccountPolicy getEmailAccountPolicy() { return new EmailAccountPolicy(space); }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return new ExchangeAccountPolicy(space); }
    public RestrictionPolicy getRestrictionPolicy() { return new RestrictionPolicy(space); }
    public MiscPolicy getMiscPolicy() { return new MiscPolicy(space); }
    public RCPPolicy getRCPPolicy() { return new RCPPolicy(space); }
}
