/*
 * Holds one operator's record: a name, a default flag fixed at construction, a folder location and
 * a machine IP. The three constructors chain, so each adds one value to the one before it. Like
 * the Operator interface, it uses the same method name to read a property and to write it.
 */
package com.hp.mvisor.misc.admin;

import com.hp.api.Id;
import com.hp.mvisor.common.admin.Operator;
import com.hp.util.ip.IpAddress;

/**
 * A stored operator.
 */
public class OperatorDTO implements Operator {
    private Id<OperatorDTO, Long> id;
    private String name;
    /**
     * Final and set only by the constructors, so an operator's default flag cannot change after it
     * is created.
     */
    private final boolean isDefault;
    private String folderLocation;
    private IpAddress machineIp;

    public OperatorDTO(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public OperatorDTO(String name, boolean isDefault) {
        this(isDefault);
        this.name = name;
    }

    /**
     * Only this constructor sets the id. Objects made by the other two constructors keep a null
     * id.
     */
    public OperatorDTO(String name, boolean isDefault, Id<OperatorDTO, Long> id) {
        this(name, isDefault);
        this.id = id;
    }

    public Id<OperatorDTO, Long> getId() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String folderLocation() {
        return folderLocation;
    }

    @Override
    public IpAddress machineIp() {
        return machineIp;
    }

    /**
     * This is the write form of name(). It returns void, so calls to it cannot be chained.
     */
    @Override
    public void name(String name) {
        this.name = name;
    }

    @Override
    public void folderLocation(String folderLocation) {
        this.folderLocation = folderLocation;
    }

    @Override
    public void machineIp(IpAddress machineIp) {
        this.machineIp = machineIp;
    }
}
