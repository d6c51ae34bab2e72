package net.mivorio.dev657924.app648290;

/**
 * What a Promotion is shown in.
 */
interface Host {
}
