/*
 * ActiveAndroid model that keeps a user, a password and a two-factor token as string columns in
 * the httpCredentials table.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "httpCredentials")
public final class HTTPCredential extends Model {

  @Column(name = "user")
  public String user;

  @Column(name = "password")
  public String password;

  @Column(name = "two_factor_token")
  public String twoFactorToken;
}
