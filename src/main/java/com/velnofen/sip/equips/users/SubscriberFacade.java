package com.velnofen.sip.equips.users;

/**
 * The servlets and actions hand this facade out, and no code of this part calls a member of it.
 */
public interface SubscriberFacade {
}
