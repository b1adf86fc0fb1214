package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Each row holds the OAuth access and refresh tokens of the logged-in user as string columns.
 */
@Table(name = "oauthParams")
public final class OauthParams extends Model {

  @Column(name = "access_token")
  public String accessToken;

  @Column(name = "refresh_token")
  public String refreshToken;
}
