package com.renbefen.icp.activities;

// The chat screen that chat notifications open
public class KastChatActivity extends KastActivity
{
}
