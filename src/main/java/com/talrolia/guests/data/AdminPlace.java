/*
 * Holds seven values for one admin-linked place, with a getter and a setter for each. The single
 * constructor sets every field, so the "" and 0 initializers are always overwritten.
 */
package com.talrolia.guests.data;

public class AdminPlace {
    String           idadmin            ="";
    String           group_id           = "";
    String           name               = "";
    String           permanent            = "";
    /**
     * Neither int is range-checked; the constructor and setters accept any value, including
     * negative ones.
     */
    int    maxInvitados              = 0;
    int    bloqueado                 = 0;
    String     whatsappInvite           = "";

    /**
     * Stores the arguments as given with no checks, so null strings are kept and returned by the
     * getters. The fields are package-private, so code in the same package can change them without
     * the setters.
     */
    public AdminPlace(String idadmin, String group_id, String name, String permanent, int maxInvitados, int bloqueado, String whatsappInvite){
        this.idadmin = idadmin;
        this.group_id = group_id;
        this.name = name;
        this.permanent = permanent;
        this.maxInvitados = maxInvitados;
        this.bloqueado = bloqueado;
        this.whatsappInvite = whatsappInvite;
    }

    public String getIdadmin() {
        return idadmin;
    }

    public void setIdadmin(String idadmin) {
        this.idadmin = idadmin;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermanent() {
        return permanent;
    }

    public void setPermanent(String permanent) {
        this.permanent = permanent;
    }

    public int getMaxInvitados() {
        return maxInvitados;
    }

    public void setMaxInvitados(int maxInvitados) {
        this.maxInvitados = maxInvitados;
    }

    public int getBloqueado() {
        return bloqueado;
    }

    public void setBloqueado(int bloqueado) {
        this.bloqueado = bloqueado;
    }

    public String getWhatsappInvite() {
        return whatsappInvite;
    }

    public void setWhatsappInvite(String whatsappInvite) {
        this.whatsappInvite = whatsappInvite;
    }
}
