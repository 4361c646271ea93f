// Stand-in for Play services' Api (no Play services here): a named API to add to a client.
package com.google.android.gms.common.api;

public class Api {
}
