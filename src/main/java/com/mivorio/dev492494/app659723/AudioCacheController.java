package com.mivorio.dev492494.app659723;

/** What a screen holds of the bound AudioCacheService; the screens reach its methods on the service itself. */
public interface AudioCacheController {
}
